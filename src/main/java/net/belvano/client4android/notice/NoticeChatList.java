/*
 * Shows one-to-one chat messages fetched from the server page by page, and reopens a chat with the
 * counterpart of a tapped row. readData posts a page request and appends each reply's items to
 * chatItems, the list shared with ChatAdapter. Page 1 is loaded at creation, later pages by the
 * endless-scroll listener. The refresh menu, the chat_refresh broadcast, onNewIntent and an OK
 * result from NoticeChatting all clear the list and reload page 1. listVersion then discards
 * replies to requests made before that rebuild.
 */
package net.belvano.client4android.notice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.ApiClientFactory;
import util.ContextHelper;
import util.DeviceInfo;
import util.PushUtil;

import util.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

import net.belvano.client4android.R;
import net.belvano.client4android.Util.ServiceAPI;
import net.belvano.client4android.data.ReceiveOne2OneData;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NoticeChatList extends AppCompatActivity {
    private View contentView;
    private Menu optionsMenu;

    private ContextHelper contextHelper; // activity helper object
    private String adminId;
    private String nickName;

    private EndlessScrollListener endlessScrollListener;
    private ReceiveOne2OneData chatData;
    private ChatAdapter chatAdapter;
    /**
     * The adapter holds this same list instance, so clearing or appending here followed by
     * notifyDataSetChanged is what changes the display.
     */
    private List<ChatItem> chatItems = new ArrayList<>();

    private LinearLayout resultLayer;
    private LinearLayout recyclerLayer;
    private RecyclerView recyclerView;

    private BroadcastReceiver chatRefreshReceiver = null;
    private String targetUserId;
    /**
     * Page 1 requests increment it, later pages reuse it, and a reply is applied only if the value
     * is unchanged. Example: with the value 2, a scroll asks for page 3 (tagged 2), then a refresh
     * asks for page 1 (tagged 3); page 3's reply then finds 3 and is dropped.
     */
    private int listVersion; // raised by each rebuild from page 1

    /**
     * Created as a field initializer because result launchers must be registered before the
     * activity is started.
     */
    private ActivityResultLauncher<Intent> chatLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled return leaves the list as it was; only RESULT_OK clears it and
                    // reloads from page 1.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        chatItems.clear();
                        chatAdapter.notifyDataSetChanged();
                        readData(1);
                    }
                }
            }
    );

    private void registerChatReceiver() {
        chatRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("net.belvano.client4android.chat_refresh".equals(intent.getAction())) {
                    reload();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("net.belvano.client4android.chat_refresh");
        // Registered in onCreate and removed in onDestroy, so refreshes are heard even while
        // another screen is in front.
        registerReceiver(chatRefreshReceiver, filter);
    }

    private void unregisterChatReceiver() {
        // The receiver is null only if registerChatReceiver never ran, which avoids unregistering
        // nothing.
        if (chatRefreshReceiver != null)
            unregisterReceiver(chatRefreshReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_chat_list);

        contentView = findViewById(android.R.id.content);

        /* [변수] 관리자ID, 회원닉네임 */
        adminId = PushUtil.GetSharedPreferences(NoticeChatList.this, "ClientAdminID");
        nickName = PushUtil.GetSharedPreferences(NoticeChatList.this, "ProfileNickName");

        /* [UI] 툴바 */
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);

        /* [UI] 결과레이어 */
        resultLayer = findViewById(R.id.layerResult);
        recyclerLayer = findViewById(R.id.layerRecyclerView);

        // Broadcasts arrive on the main thread, so reload cannot run before onCreate finishes and
        // setRecyclerView has created chatAdapter.
        registerChatReceiver();

        setControl();
        setRecyclerView();

        // 데이터 읽기
        readData(1);
    }

    /* onCreateOptionMenu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.refresh, menu);
        return true;
    }

    /* onDestroy */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterChatReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Any new intent rebuilds the list from page 1, whatever extras it carries.
        if (intent != null) {
            reload();
        }
    }

    /* onOptionItemSelected */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity; both branches still fall through to the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            if (item.getItemId() == R.id.refresh) {
                chatItems.clear();
                chatAdapter.notifyDataSetChanged();
                readData(1);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    //해당 게시물 불러오기
    public void readData(final int page){
        // A new service client and device info are built on every call.
        final ServiceAPI api = new ApiClientFactory(NoticeChatList.this).createService(ServiceAPI.class);
        DeviceInfo deviceInfo = new DeviceInfo(NoticeChatList.this);

        String appnum = getString(R.string.app_number);
        String mstrPage = String.valueOf(page);

        RequestBody Appnum = RequestBody.create(MediaType.parse("multipart/form-data"), appnum);
        // The second field is always the fixed string "20", whatever page is requested.
        RequestBody MstrPageReq = RequestBody.create(MediaType.parse("multipart/form-data"), "20");
        RequestBody MstrPage = RequestBody.create(MediaType.parse("multipart/form-data"), mstrPage);
        RequestBody deviceuuid = RequestBody.create(MediaType.parse("multipart/form-data"), deviceInfo.getDeviceUuid().toString());
        Call<ReceiveOne2OneData> call = api.getOneList(Appnum, MstrPageReq, MstrPage, deviceuuid);
        // A page asked for before the latest rebuild from page 1 is dropped when it comes.
        final int version = page == 1 ? ++listVersion : listVersion;

        call.enqueue(new Callback<ReceiveOne2OneData>() {
            @Override
            public void onFailure(Call<ReceiveOne2OneData> call, Throwable t) {
                PushUtil.PrintLogInfo("readPushList error:" + t.getMessage());
            }

            @Override
            public void onResponse(Call<ReceiveOne2OneData> call, Response<ReceiveOne2OneData> response) {
                // 쿠키 저장
                if (response.headers().get("Set-Cookie") != null && !response.headers().get("Set-Cookie").isEmpty()) {
                    PushUtil.setCookieDataFromApi(NoticeChatList.this, response.headers().values("Set-Cookie"));
                }

                if (response.body() == null)
                    return;
                if (version != listVersion)
                    return;

                chatData = response.body();
                // A result other than "Y" leaves the list and both layers untouched. A "Y" reply
                // with an empty array still hides the result layer and shows the list.
                if ("Y".equals(chatData.getResult())) {
                    for (int i = 0; i < chatData.getArrOne2OneData().length; i++) {
                        ChatItem data = new ChatItem();

                        /* 채팅 데이터 */
                        data.MSG_SRNO = chatData.getArrOne2OneData()[i].getMsgSrno();
                        data.USER_SRNO = chatData.getArrOne2OneData()[i].getUserSrno();
                        data.APP_SRNO = chatData.getArrOne2OneData()[i].getAppSrno();
                        data.CONTENTS = chatData.getArrOne2OneData()[i].getContents();
                        data.SEND_USER_ID = chatData.getArrOne2OneData()[i].getSendUserID();
                        data.RECEIVE_USER_ID = chatData.getArrOne2OneData()[i].getReceiveUserID();
                        data.SEND_DTTM = chatData.getArrOne2OneData()[i].getSendDttm();
                        data.IS_SENDER = chatData.getArrOne2OneData()[i].getIsSender();
                        data.PIC_PATH = chatData.getArrOne2OneData()[i].getPicPath();
                        // Items are appended, so a page 1 load relies on its caller having cleared
                        // chatItems first.
                        chatItems.add(data);
                    }

                    // notify adapter
                    chatAdapter.notifyDataSetChanged();

                    /* 리사이클러뷰 표시 */
                    resultLayer.setVisibility(View.GONE);
                    recyclerLayer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Performs the same steps as the refresh menu item; it is shared by the broadcast receiver and
     * onNewIntent.
     */
    public void reload() {
        chatItems.clear();
        chatAdapter.notifyDataSetChanged();

        // 데이터 읽기
        readData(1);
    }

    // UI Control
    public void setControl() {
        // init
        contextHelper = new ContextHelper(NoticeChatList.this);

        ImageButton ibPrev = findViewById(R.id.ibPrev);
        ibPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 제목이미지
        ImageView ivTitle = findViewById(R.id.ivTitle);
        ivTitle.setImageResource(R.mipmap.ic_launcher);
        ivTitle.setVisibility(View.GONE);

        // 제목텍스트
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.notice_title4));
    }

    // RecyclerView 화면 그리기
    public void setRecyclerView() {

        recyclerView = findViewById(R.id.recyclerView);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Pages after the first come from here and take the current listVersion, so a scroll reply
        // racing a reload is discarded.
        endlessScrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                // 데이터 읽기
                readData(currentPage);
            }
        };
        recyclerView.addOnScrollListener(endlessScrollListener);
        recyclerView.setHasFixedSize(false);
        chatAdapter = new ChatAdapter(NoticeChatList.this, chatItems, 1);
        recyclerView.setAdapter(chatAdapter);
        chatAdapter.setOnItemClickListener(new ChatAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, ChatItem data, int pos) {

                // The row is looked up by position in chatItems; the data argument passed in is
                // not used.
                ChatItem chatInfo = chatItems.get(pos);
                if(chatInfo != null) {
                    // The counterpart is whichever side is not this user's nickname. If neither
                    // side matches, there is no counterpart and no chat opens.
                    if(nickName.equals(chatInfo.getSEND_USER_ID())) {
                        targetUserId = chatInfo.getRECEIVE_USER_ID();
                    } else if(nickName.equals(chatInfo.getRECEIVE_USER_ID())){
                        targetUserId = chatInfo.getSEND_USER_ID();
                    } else {
                        return;
                    }

                    Intent i = new Intent(NoticeChatList.this, NoticeChatting.class);
                    i.putExtra("target_user_id", targetUserId);
                    // Launching through chatLauncher means an OK result from the chat screen
                    // reloads this list.
                    chatLauncher.launch(i);
                }
            }
        });
    }
}

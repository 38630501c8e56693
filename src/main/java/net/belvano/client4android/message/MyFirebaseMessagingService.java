/*
 * Receives Firebase pushes and token refreshes, and ties them together through shared preferences.
 * onMessageReceived stops if system notifications are off or "PushYn" is "N". It then sends silent
 * background data messages down a scheduling path and other data messages through a
 * notification-type filter into handleDataMessage. handleDataMessage either broadcasts a chat
 * refresh or shows a notification, optional alert screen and receipt report. onNewToken stores the
 * refresh time that the silent path later reads to schedule an AlarmReceiver broadcast, then
 * broadcasts the new token.
 */
package net.belvano.client4android.message;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import util.PushUtil;

import util.IdGenerator;

import java.util.Calendar;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    int chatNotiId = 3001;
    int alertNotiId = 3002;

    /**
     * Reached from onMessageReceived only after contentTitle and message are both non-empty and
     * the type filter passed. It picks one of two exclusive outcomes: an in-app chat refresh, or
     * the notification path with an optional alert screen and receipt report.
     */
    private void handleDataMessage(Map<String, String> msg) {
        String isChatting = PushUtil.GetSharedPreferences(MyFirebaseMessagingService.this, "IsChatting");

        String messageType = msg.get("messageType");
        String isChat = msg.get("isChat");

        // push 생성 id 가져오기
        int code = IdGenerator.getID();

        // 마지막 받은 push 데이터 저장
        PushUtil.SetSharedPreferences(MyFirebaseMessagingService.this, "NoticeInfo", msg.toString());

        // Both flags must equal "Y" exactly; a missing key gives null, fails equals, and sends the
        // message down the notification path.
        if ("Y".equals(isChatting) && "Y".equals(isChat)) {
            Intent iChatRefresh = new Intent("net.belvano.client4android.chat_refresh");
            // Restricting the broadcast to this package keeps it inside the app, where
            // NoticeChatList listens for this action and reloads its list.
            iChatRefresh.setPackage(getPackageName());
            /* Fill field with value */
            iChatRefresh.putExtra("Title", msg.get("contentTitle"));
            iChatRefresh.putExtra("Message", msg.get("message"));
            iChatRefresh.putExtra("SeqNo", msg.get("seqNo"));
            iChatRefresh.putExtra("ImageUrl", msg.get("imageUrl")); // 이미지 URL
            iChatRefresh.putExtra("MsgPath", msg.get("msgPath")); // 링크
            iChatRefresh.putExtra("PushType", msg.get("pushType")); // 푸시타입
            iChatRefresh.putExtra("IsChat", isChat); // 1:1채팅
            iChatRefresh.putExtra("CustomNo", msg.get("customNo")); //관리번호
            iChatRefresh.putExtra("NotiId", String.valueOf(code)); // 생성한 노티 ID
            sendBroadcast(iChatRefresh);
            // Returning here skips the notification, the alert screen and sendReceiveInfo, so a
            // chat message shown live is never reported through that call.
            return;
        } else {
            PushUtil.isScreenOn(MyFirebaseMessagingService.this);

            // The notification is shown on every non-chat path, before any alert activity is
            // started.
            PushUtil.displayNotification(MyFirebaseMessagingService.this, msg, code, true, true);

            // Both branches build the same MessageAlert intent; the only difference is that
            // Android P and later also add CATEGORY_LAUNCHER.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                if ("1".equals(msg.get("pushType"))) {
                    Intent intent = new Intent(MyFirebaseMessagingService.this, MessageAlert.class);

                    /* Fill field with value */
                    intent.putExtra("Title", msg.get("contentTitle"));
                    intent.putExtra("Message", msg.get("message"));
                    intent.putExtra("SeqNo", msg.get("seqNo"));
                    intent.putExtra("ImageUrl", msg.get("imageUrl")); // 이미지 URL
                    intent.putExtra("MsgPath", msg.get("msgPath")); // 링크
                    intent.putExtra("PushType", msg.get("pushType")); // 푸시타입
                    intent.putExtra("IsChat", isChat);
                    intent.putExtra("CustomNo", msg.get("customNo")); // 관리번호
                    intent.putExtra("NotiId", String.valueOf(code));
                    // NEW_TASK is required because a Service has no task to start an activity
                    // into; CLEAR_TOP with SINGLE_TOP reuses a MessageAlert already on top, which
                    // then receives the intent through onNewIntent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            } else {
                if ("1".equals(msg.get("pushType"))) {
                    Intent intent = new Intent(MyFirebaseMessagingService.this, MessageAlert.class);

                    /* Fill field with value */
                    intent.putExtra("Title", msg.get("contentTitle"));
                    intent.putExtra("Message", msg.get("message"));
                    intent.putExtra("SeqNo", msg.get("seqNo"));
                    intent.putExtra("ImageUrl", msg.get("imageUrl")); // 이미지 URL
                    intent.putExtra("MsgPath", msg.get("msgPath")); // 링크
                    intent.putExtra("PushType", msg.get("pushType")); // 푸시타입
                    intent.putExtra("IsChat", isChat);
                    intent.putExtra("CustomNo", msg.get("customNo")); // 관리번호
                    intent.putExtra("NotiId", String.valueOf(code));
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }

            // The receipt report depends only on messageType being "1", independent of pushType,
            // so a message can be reported without an alert screen.
            if ("1".equals(messageType)) {
                PushUtil.sendReceiveInfo(MyFirebaseMessagingService.this, msg.get("seqNo"));
            }
        }
    }

    /**
     * Logs the previously stored "my_token", stores the new one as "new_token" and broadcasts it
     * within the app. It never writes "my_token" itself.
     */
    private void broadcastTokenRefresh(String sToken) {
        /* [변수] my_token 값 확인 */
        PushUtil.PrintLogInfo("onNewToken" + " my_token: " + PushUtil.GetSharedPreferences(MyFirebaseMessagingService.this, "my_token"));
        PushUtil.SetSharedPreferences(MyFirebaseMessagingService.this, "new_token", sToken);

        Intent iTokenRefresh = new Intent("net.belvano.s3.token_refresh");
        iTokenRefresh.setPackage(getPackageName());

        iTokenRefresh.putExtra("token", sToken);
        sendBroadcast(iTokenRefresh);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // 알림 차단시에는 push 받지 않음
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // When the user has blocked notifications at system level, every message is dropped,
        // including silent pushes and their liveness report.
        boolean bEnabled = manager.areNotificationsEnabled();
        if (!bEnabled)
            return;

        String isPushYn = PushUtil.GetSharedPreferences(MyFirebaseMessagingService.this, "PushYn");
        // Only an explicit "N" stops delivery; an empty or any other stored value lets the message
        // through.
        if ("N".equals(isPushYn))
            return;

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            PushUtil.PrintLogInfo("Notification Message Body: " + remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData() != null) {
            String apnsPriority = remoteMessage.getData().get("apns-priority");
            String apnsPushType = remoteMessage.getData().get("apns-push-type");
            String appNumber = remoteMessage.getData().get("sm_srno");
            String osTypeNo = remoteMessage.getData().get("sw_no");

            // A silent push needs priority exactly "5" and push type exactly "background";
            // anything else is treated as a displayable message.
            if (apnsPriority != null && "5".equals(apnsPriority)
                    && apnsPushType != null && "background".equals(apnsPushType)) {

                // check live push
                PushUtil.updateLiveOK(MyFirebaseMessagingService.this, appNumber, osTypeNo);

                String title = remoteMessage.getData().get("silent_title");
                String content = remoteMessage.getData().get("silent_content");
                if (title == null || content == null)
                    return;

                // token 교체일자 조회
                String lastRefreshDate = PushUtil.GetSharedPreferences(MyFirebaseMessagingService.this, "refresh_token_date");
                // With no stored refresh date there is no base time, so no alarm is scheduled.
                if ("".equals(lastRefreshDate))
                    return;

                // The value is the epoch-millisecond string written by onNewToken.
                Long rereshDt = Long.parseLong(lastRefreshDate);

                // 알람매니저를 통해 token 교체일자로부터 28일 후에 AlarmReceiver가 호출되게 세팅
                AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(rereshDt);
                // Adding days keeps local wall-clock time, so usually this adds 28 × 86,400,000 =
                // 2,419,200,000 ms, differing by an hour only across a daylight-saving change.
                calendar.add(Calendar.DAY_OF_MONTH, 28); // 4주 후(28)
                Intent intent = new Intent(MyFirebaseMessagingService.this, AlarmReceiver.class);
                // 푸시에서 전달된 title, content 값을 알람매니저로 전달
                intent.putExtra("title", title);
                intent.putExtra("content", content);
                // Every silent push uses request code 0 for AlarmReceiver, so set() replaces any
                // earlier alarm and at most one is pending. FLAG_UPDATE_CURRENT gives it this
                // push's title and content.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(MyFirebaseMessagingService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // RTC_WAKEUP wakes the device at that wall-clock time; a time already in the past
                // makes the alarm fire right away.
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            } else {
                // noti type 허용 체크
                String notiNo = remoteMessage.getData().get("notiTypeNo");
                // A missing or empty notiTypeNo is treated as type 1.
                String type = "1";
                if (notiNo != null && !"".equals(notiNo)) {
                    type = notiNo;
                }
                // Type n maps to bit n-1: type 1 gives 1, type 3 gives 4. A non-numeric notiTypeNo
                // makes parseInt throw.
                int typeval = (int) Math.pow(2, Integer.parseInt(type) - 1);

                String notiTypeSum = PushUtil.GetSharedPreferences(MyFirebaseMessagingService.this, "NotiTypeSum");
                // An empty "NotiTypeSum" allows every type; otherwise the type's bit must be set.
                // Example: sum 5 (binary 101) allows types 1 and 3, while type 2 gives 5 & 2 = 0
                // and is dropped.
                if (!"".equals(notiTypeSum)) {
                    if ((Integer.parseInt(notiTypeSum) & typeval) != typeval)
                        return;
                }

                // A message lacking a non-empty title or body is only logged below and never
                // shown.
                if (remoteMessage.getData().get("contentTitle") != null && !"".equals(remoteMessage.getData().get("contentTitle"))) {
                    if (remoteMessage.getData().get("message") != null && !"".equals(remoteMessage.getData().get("message")))
                        handleDataMessage(remoteMessage.getData());
                }

                // This log runs whether or not the message was handled above.
                PushUtil.PrintLogInfo("Data Message Body: " + remoteMessage.getData().get("contentTitle") + " / " + remoteMessage.getData().get("message") + " / " + remoteMessage.getData().get("tickerText"));
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushUtil.PrintLogInfo("onNewToken Refreshed token: " + token);

        // 토큰변경일자 저장
        String today = String.valueOf(System.currentTimeMillis());
        PushUtil.SetSharedPreferences(MyFirebaseMessagingService.this, "refresh_token_date", today);
        PushUtil.PrintLogInfo("onNewToken today: " + today);

        broadcastTokenRefresh(token);
    }

    // web 으로 값 보내기
    public void sendReceiveInfoToWeb(Map<String, String> msg) {
        Intent iSendWeb = new Intent("net.belvano.client4android.send_web");
        iSendWeb.setPackage(getPackageName());
        iSendWeb.putExtra("Title", msg.get("contentTitle"));
        iSendWeb.putExtra("Message", msg.get("message"));
        iSendWeb.putExtra("SeqNo", msg.get("seqNo"));
        iSendWeb.putExtra("ImageUrl", msg.get("imageUrl")); // 이미지 URL
        iSendWeb.putExtra("MsgPath", msg.get("msgPath")); // 링크
        iSendWeb.putExtra("PushType", msg.get("pushType")); // 푸시타입
        iSendWeb.putExtra("CustomNo", msg.get("customNo")); //관리번호
        sendBroadcast(iSendWeb);
    }
}

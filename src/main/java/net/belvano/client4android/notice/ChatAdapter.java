/*
 * Binds a list of ChatItem rows into RecyclerView rows inflated from chat_item, showing sender id,
 * contents, send time and, when PIC_PATH is set, a picture loaded by Glide. Taps go to the
 * listener given through setOnItemClickListener, with the item and its current position.
 */
package net.belvano.client4android.notice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import net.belvano.client4android.R;

/**
 * Shows each message of a chat list: who sent it, its contents, its picture where it has one, and
 * its time.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(View v, ChatItem data, int pos);
	}

	private final Context context;
	/**
	 * The caller's list itself is held, so after changing it the caller must call the adapter's
	 * notify methods.
	 */
	private final List<ChatItem> items;
	/**
	 * May stay null, and taps are then ignored. It is read at tap time, so setting it after rows
	 * are bound still takes effect.
	 */
	private OnItemClickListener onItemClickListener;

	/** listType: the list's kind (1 for NoticeChatList); every kind shows its rows alike. */
	public ChatAdapter(Context context, List<ChatItem> items, int listType) {
		this.context = context;
		this.items = items;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.chat_item, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
		final ChatItem item = items.get(position);
		holder.tvSender.setText(item.SEND_USER_ID);
		holder.tvContents.setText(item.CONTENTS);
		holder.tvDate.setText(item.SEND_DTTM);
		// Rows are recycled, so both branches matter: the else branch clears any Glide load still
		// running for this ImageView and hides it, or a row without a picture could show an
		// earlier row's image.
		if (item.PIC_PATH != null && !"".equals(item.PIC_PATH)) {
			holder.ivPic.setVisibility(View.VISIBLE);
			Glide.with(context).load(item.PIC_PATH).into(holder.ivPic);
		} else {
			Glide.with(context).clear(holder.ivPic);
			holder.ivPic.setVisibility(View.GONE);
		}
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemClickListener != null) {
					// The position is read at tap time because the row may have moved since
					// binding; it is RecyclerView.NO_POSITION while the row is being removed.
					onItemClickListener.onItemClick(v, item, holder.getAdapterPosition());
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Looks up the four views once per inflated row so each bind skips the layout search.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView tvSender;
		final TextView tvContents;
		final TextView tvDate;
		final ImageView ivPic;

		ViewHolder(View itemView) {
			super(itemView);
			tvSender = itemView.findViewById(R.id.tvSender);
			tvContents = itemView.findViewById(R.id.tvContents);
			tvDate = itemView.findViewById(R.id.tvDate);
			ivPic = itemView.findViewById(R.id.ivPic);
		}
	}
}

/*
 * Holds one 1:1 message as public String fields that callers set and read directly; ChatAdapter
 * shows SEND_USER_ID, CONTENTS, SEND_DTTM and PIC_PATH, each null until set.
 */
package net.belvano.client4android.notice;

/**
 * One message of the 1:1 list (NoticeChatList fills it from ReceiveOne2OneData).
 */
public class ChatItem {
	public String MSG_SRNO;
	public String USER_SRNO;
	public String APP_SRNO;
	public String CONTENTS;
	public String SEND_USER_ID;
	public String RECEIVE_USER_ID;
	public String SEND_DTTM;
	public String IS_SENDER;
	public String PIC_PATH;

	public String getSEND_USER_ID() {
		return SEND_USER_ID;
	}

	public String getRECEIVE_USER_ID() {
		return RECEIVE_USER_ID;
	}
}

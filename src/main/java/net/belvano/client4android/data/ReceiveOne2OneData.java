/*
 * Carries one page of 1:1 messages as Gson parses it from the backend's JSON: a result string plus
 * an array of messages whose fields are all strings.
 */
package net.belvano.client4android.data;

/**
 * The backend's answer to ServiceAPI.getOneList, read by Gson.
 */
public class ReceiveOne2OneData {
	/**
	 * Gson fills these private fields by name, so renaming a field stops its JSON key from being
	 * read; a key the answer lacks leaves its field null.
	 */
	private String result;
	/**
	 * Null when the answer has no such array, so callers check it before iterating.
	 */
	private One2OneData[] arrOne2OneData;

	public String getResult() {
		return result;
	}

	public One2OneData[] getArrOne2OneData() {
		return arrOne2OneData;
	}

	public static class One2OneData {
		private String msgSrno;
		private String userSrno;
		private String appSrno;
		private String contents;
		private String sendUserID;
		private String receiveUserID;
		private String sendDttm;
		private String isSender;
		private String picPath;

		public String getMsgSrno() {
			return msgSrno;
		}

		public String getUserSrno() {
			return userSrno;
		}

		public String getAppSrno() {
			return appSrno;
		}

		public String getContents() {
			return contents;
		}

		public String getSendUserID() {
			return sendUserID;
		}

		public String getReceiveUserID() {
			return receiveUserID;
		}

		public String getSendDttm() {
			return sendDttm;
		}

		public String getIsSender() {
			return isSender;
		}

		public String getPicPath() {
			return picPath;
		}
	}
}

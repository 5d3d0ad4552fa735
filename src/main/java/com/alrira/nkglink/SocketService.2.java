package com.alrira.nkglink;
import android.app.Service;
import android.util.Log;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

public class SocketService extends Service {
	private Socket clientSocket;
	private InputStream inStream;// 宣告InputStream
	private OutputStream outStream;// 宣告OutputStream
	
	private String ipAddr = "chat-primary.example";
	private int ipPort = 443;
	private long preOffLine;
	private Thread clientSocketThread;

	boolean isServerRestart;
	private boolean haveGmt; //是否收到gmt自動尋查
	private float gcmCount, testSendPacketCount, testReceiveCount;
	private boolean haveGcmMessage; // 收到GCM 訊息後, 希望盡快重新連線

	// receive data
	private PackageData clientPackage;

	// talk
	private boolean isClearTalkData;
	private String lastTalkDateTime;

	// login
	private String loginId, loginName;

	// load file
	private float loadFileCount;
	private HashMap<String, String> linkFilePath;
	private HashMap<String, Object> loadFileStatus;
	// file queue
	private LinkedList<HashMap<String, Object>> loadFileQueue;
	
	// friend
	private ArrayList<HashMap<String, String>> myFriends;
	private boolean haveRefreshPhoneBook;

	// daemon
	private float clock, reConnectCount;
	private float syncTime;



	public boolean sendTalkGroup(String actionId, String groupId,
			String talkId, String content) {
		// The talk is stored locally first. A non-numeric actionId returns false before anything
		// is stored or sent.
		try {
			NKGonLineDBUtl.dbInsertTalk(SocketService.this, groupId,
					"", loginId, "",
					Integer.parseInt(actionId), content, null,
					true, "TEXT", talkId);
		} catch (NumberFormatException e) {
			return false;
		}

		// send
		if (!actionId.equals("1"))
			return sendLeadingCodeZE("", groupId, content, "Y", "TEXT", "",
					actionId, "", talkId);

		// Type 1 sends to the member list; with no members it returns true without sending. Other
		// types send with an empty member list.
		String sTalkMembers = Utl.getGroupMember(this, groupId, false);
		if (sTalkMembers.length() > 0)
			return sendLeadingCodeZE(sTalkMembers, groupId, content, "Y",
					"TEXT", "", actionId, "", talkId);

		return true;
	}

	// 傳送附圖訊息
	public boolean sendIllustration(String receiverId, String TargetName,
			String talkId, String smallFileName, String bigFileName) {
		// SYSTEM and ORACLE targets are neither stored nor sent, yet report success.
		if (receiverId.equalsIgnoreCase("SYSTEM")
				|| receiverId.equalsIgnoreCase("ORACLE"))
			return true;
		NKGonLineDBUtl.dbInsertTalk(SocketService.this, receiverId,
				TargetName, loginId, "", 0, bigFileName, null,
				true, "ILL", talkId);

		// The talk is already stored, so a false return here means saved but not sent.
		if (clientSocket == null)
			return false;// 未連線時之處理

		return sendLeadingCodeZC(receiverId, bigFileName, "Y", "ILL", smallFileName, "", talkId);
	}

	/*
	 * 傳送群組附圖訊息
	 */
	public boolean sendIllustrationGroup(String groupSubType, String groupId, String groupName,
										 String clubPhoto, String talkId, String title, String fileName) {
		try {
			NKGonLineDBUtl.dbInsertTalk(SocketService.this, groupId,
					"", loginId, "", Integer.parseInt(groupSubType),
					fileName, null, true,
					"ILL", talkId);
		} catch (NumberFormatException e) {
			return false;
		}
		 
		if (!groupSubType.equals("1"))
			return sendLeadingCodeZE("", groupId, fileName, "Y", "ILL", title, groupSubType, "", talkId);

		String sTalkMembers = Utl.getGroupMember(this, groupId, false);
		if (sTalkMembers.length() > 0)
			return sendLeadingCodeZE(sTalkMembers, groupId, fileName, "Y", "ILL", title, groupSubType, "", talkId);

		return true;
	}

	/**
	 * send a picture to the recipient
	 * 
	 * @return
	 *         false:尚未連線到server,
	 *         true:success put data into queue waiting for being sent
	 */
	public boolean sendPhoto(String recipientId, String receipientName,
			String bigFileName, String smallFileName, String date,
			String time, boolean isTalk) {
		if (recipientId.equalsIgnoreCase("SYSTEM")
				|| recipientId.equalsIgnoreCase("ORACLE"))
			return true;
		try {
			String talk = (isTalk ? "Y" : "N");
			NKGonLineDBUtl.dbInsertTalk(SocketService.this, recipientId,
					receipientName, loginId, "", 0, date + time, null, true,
					"PHOTO", bigFileName);

			// upload small file
			HashMap<String, Object> data1 = new HashMap<String, Object>();
			data1.put("LOAD", "UPLOAD");
			data1.put("FILE_NAME", smallFileName);
			data1.put("TYPE", "PHOTO");
			data1.put("KIND", "SMALL");
			data1.put("DATE", date);
			data1.put("TIME", time);
			data1.put("TARGET_ID", recipientId);
			data1.put("TARGET_NAME", receipientName);
			data1.put("GROUP_ID", "");
			data1.put("NOTIFY", talk);
			loadFileQueue.add(data1);

			// upload big file
			HashMap<String, Object> data2 = new HashMap<String, Object>();
			data2.put("LOAD", "UPLOAD");
			data2.put("FILE_NAME", bigFileName);
			data2.put("TYPE", "PHOTO");
			data2.put("KIND", "BIG");
			data2.put("DATE", date);
			data2.put("TIME", time);
			data2.put("TARGET_ID", recipientId);
			data2.put("TARGET_NAME", receipientName);
			data2.put("GROUP_ID", "");
			data2.put("NOTIFY", talk);
			loadFileQueue.add(data2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exceptions above are only logged; the result reflects just the connection state.
		if (clientSocket == null)
			return false;// 未連線時之處理
		return true;
	}

	/**
	 * 傳送一張圖片給群組
	 * 
	 * @return false:群組類別錯誤或尚未連線到server,
	 *         true:success put data into queue waiting for being sent
	 */
	public boolean sendPhotoGroup(String groupSubType, String groupId,
			String bigFileName, String smallFileName, String date,
			String time, boolean isTalk) {
		try {
			String talk = (isTalk ? "Y" : "N");

			try {
				NKGonLineDBUtl.dbInsertTalk(SocketService.this, groupId, // id
						"", // name
						loginId, "", Integer.parseInt(groupSubType),
						date + time, null, // status
						true, "PHOTO", bigFileName); // talkId
			} catch (NumberFormatException e) {
				// A non-numeric group type returns false before any upload is queued.
				return false;
			}

			// upload small file
			HashMap<String, Object> data1 = new HashMap<String, Object>();
			data1.put("LOAD", "UPLOAD");
			data1.put("FILE_NAME", smallFileName);
			data1.put("TYPE", "PHOTO");
			data1.put("KIND", "SMALL");
			data1.put("DATE", date);
			data1.put("TIME", time);
			data1.put("TARGET_ID", "");
			data1.put("TARGET_NAME", "");
			data1.put("GROUP_ID", groupId);
			data1.put("NOTIFY", talk);
			data1.put("GROUP_TYPE", groupSubType);
			loadFileQueue.add(data1);

			// upload big file
			HashMap<String, Object> data2 = new HashMap<String, Object>();
			data2.put("LOAD", "UPLOAD");
			data2.put("FILE_NAME", bigFileName);
			data2.put("TYPE", "PHOTO");
			data2.put("KIND", "BIG");
			data2.put("DATE", date);
			data2.put("TIME", time);
			data2.put("TARGET_ID", "");
			data2.put("TARGET_NAME", "");
			data2.put("GROUP_ID", groupId);
			data2.put("NOTIFY", talk);
			data2.put("GROUP_TYPE", groupSubType);
			loadFileQueue.add(data2);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (clientSocket == null)
			return false;
		return true;
	}

	public boolean sendFile(String recipientId, String targetName,
			String fileType, String title, // fileName
			String attPath,
			String date, String time, boolean isTalk) {
		return sendFile(recipientId, targetName, fileType, title, attPath,
				date, time, isTalk, "");
	}

	/**
	 * send a file (image|sound|file) to the recipient
	 * 
	 * @return
	 *         false:尚未連線到server,
	 *         true:success put data into queue waiting for being sent
	 */
	public boolean sendFile(String recipientId, String targetName,
			String fileType, String title,  String attPath, // fileName
			String date, String time, boolean isTalk, String groupId) {
		if (recipientId.equalsIgnoreCase("SYSTEM") || recipientId.equalsIgnoreCase("ORACLE")) {
			return true;
		}
		try {
			String talk = (isTalk ? "Y" : "N");

			// An empty recipientId skips the local records and only queues the upload, tagged with
			// groupId.
			if (recipientId.length() > 0) { // 1-1 送給 server
				if (fileType.equalsIgnoreCase("FILE")) {
					File uploadfile = new File(attPath);
					if (!uploadfile.exists()) {
						// A missing file returns true with nothing stored or queued.
						return true;// 檔案不存在
					}

					// The file map entry is written before the talk, marked "U".
					NKGonLineDBUtl.dbInsertMapFile(SocketService.this, title, attPath,
							Long.toString(uploadfile.length()), "U");
				}// 是檔案(非圖片和聲音檔)

				NKGonLineDBUtl.dbInsertTalk(SocketService.this, recipientId,
						targetName, loginId, "", 0, date + time, null,
						true, fileType, title);
			}
			// upload
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("LOAD", "UPLOAD");
			data.put("FILE_NAME", title);
			data.put("TYPE", fileType.toUpperCase());
			data.put("KIND", "");
			data.put("DATE", date);
			data.put("TIME", time);
			data.put("TARGET_ID", recipientId);
			data.put("TARGET_NAME", targetName);
			data.put("GROUP_ID", groupId);
			data.put("NOTIFY", talk);
			data.put("SOURCE_FILE_NAME", attPath);
			loadFileQueue.add(data);

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (clientSocket == null)
			return false;// 未連線時之處理
		return true;
	}

	/**
	 * 傳送檔案(壓縮檔	照片	影片	聲音檔	檔案	小圖) to the groupId
	 * 
	 * @return false:尚未連線到server,
	 *         true:success put data into queue waiting for being sent
	 */
	public boolean sendFileGroup(String groupSubType, String groupId,
			String fileType, String title, String attPath, String date,
			String time, boolean isTalk) { // fileName
		try {
			String talk = (isTalk ? "Y" : "N");
			if (fileType.equalsIgnoreCase("FILE")) {
				File uploadfile = new File(attPath);
				if (!uploadfile.exists()) {
					return true;// 檔案不存在
				}

				NKGonLineDBUtl.dbInsertMapFile(SocketService.this, title, attPath,
						Long.toString(uploadfile.length()), "U");
			} // 是檔案(非圖片和聲音檔)

			NKGonLineDBUtl.dbInsertTalk(SocketService.this, groupId, // id
					"", // name
					loginId, "", Integer.parseInt(groupSubType), date + time,
					null, // status
					true, fileType.toUpperCase(), title); // talkId

			// upload
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("LOAD", "UPLOAD");
			data.put("FILE_NAME", title);
			data.put("TYPE", fileType.toUpperCase());
			data.put("KIND", "");
			data.put("DATE", date);
			data.put("TIME", time);
			data.put("TARGET_ID", "");
			data.put("TARGET_NAME", "");
			data.put("GROUP_ID", groupId);
			data.put("NOTIFY", talk);
			data.put("SOURCE_FILE_NAME", attPath);
			data.put("GROUP_TYPE", groupSubType);
			loadFileQueue.add(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (clientSocket == null)
			return false;
		return true;
	}

	/**
	 * download a picture from server (by picture name)
	 * 
	 * @param title : SERVER_FILE_NAME
	 * @return
	 *         false:empty name or already queued/downloading,
	 *         true:success put data into queue waiting for being sent
	 */
	public boolean downloadPhoto(String title) { // fileName
		return downloadFile(title, "PHOTO", "BIG");
	}

	// download file (包括圖片和檔案)
	public boolean downloadFile(String title, String fileType, String kind) {
		return downloadFile(title, fileType, kind, "");
	}

	/**
	 * download file(檔案	圖片	影片	聲音檔) from server (by file name).
	 * 
	 * @param title : file name
	 * @param kind : Big/Small
	 * @return
	 *         false:empty name, no mapped file, or already queued/downloading,
	 *         true:success put data into queue waiting for being sent
	 */
	@SuppressWarnings("unchecked")
	public boolean downloadFile(String title, String fileType, String kind,
			String targetId) {
		// An empty name is refused before anything is queued.
		if (title.length() == 0)
			return false;

		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("LOAD", "DOWNLOAD");
		data.put("FILE_NAME", title);
		data.put("TYPE", fileType);
		data.put("KIND", kind);
		data.put("DATE", "");
		data.put("TIME", "");
		data.put("TARGET_ID", targetId);
		data.put("TARGET_NAME", "");
		data.put("GROUP_ID", "");
		data.put("NOTIFY", "");

		if (fileType.equalsIgnoreCase("FILE")) {
			HashMap map = new HashMap();
			if (!NKGonLineDBUtl.dbQueryMapFile(SocketService.this, title, map))
				return false;// 下載失敗,沒有對應資料

			// This is added before the duplicate check, so for FILE the mapped source path is part
			// of the comparison.
			data.put("SOURCE_FILE_NAME", map.get("SOURCE_NAME"));
		}

		// 是否已經在下載佇列
		if (loadFileQueue.indexOf(data) >= 0)
			return false;

		// 是否已經在下載
		String lastStatus = (String) loadFileStatus.get("LOAD");
		String lastFileName = (String) loadFileStatus.get("FILE_NAME");
		if (lastStatus.equalsIgnoreCase("DOWNLOAD")
				&& lastFileName.equalsIgnoreCase(title)) {
			return false;
		}

		loadFileQueue.add(data);
		return true;
	}

	// dateTime: yyyyMMddHHmmss
	public boolean sendBroadcastGroup(String channelId, String channelName,
			String talkId, String dateTime, String content) {
		try {
			NKGonLineDBUtl.dbInsertBroadcastContent(SocketService.this, channelId,
					channelName, talkId, dateTime, content);
			// The broadcast is stored even when offline.
			if (clientSocket == null)
				return false;// 未連線時之處理
			// dateTime must have at least 14 characters: the first 8 are sent as the date and the
			// next 6 as the time. Shorter input throws, which is caught and returns false after
			// the content is already stored.
			return sendLeadingCode_l(talkId, loginId, loginName,
					dateTime.substring(0, 8), dateTime.substring(8, 14), "Y", content);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// 比對電話簿, 詢問未加入的好友, 更新已存在好友的名稱與頭像
	public void refreshPhoneBook(long delay) {
		// A delay below 1 ms skips the whole refresh, including the clear.
		if (delay < 1)
			return;

		myFriends.clear();
		Utl.getFriendsFromTel(this, myFriends, null, false);
		Utl.getFriendsPhoneFromTel(this, myFriends);
		boolean friendUpdated = false;
		for (int i = 0; i < myFriends.size(); i++) {
			HashMap<String, String> friend = myFriends.get(i);
			String email = friend.get("EMAIL");
			String mobile = friend.get("MOBILE");
			// Your own address is never queried; existing friends get their name and photo updated
			// instead of a query.
			if (email.length() > 0 && !email.equalsIgnoreCase(loginId)) {
				if (!NKGonLineDBUtl.dbExistFriend(this, email)) {
					sendLeadingCodeQ(email, loginId);
				} else {
					NKGonLineDBUtl.dbUpdateFriendNamePhoto(this, email,
							friend.get("NAME"), friend.get("PHONE_ID"));
					friendUpdated = true;
				}
			}
			if (mobile.length() > 0)
				sendLeadingCodeQ(friend.get("COUNTRY_CODE") + mobile, loginId);

			try {
				// Pauses after each contact, so n contacts take at least n × delay ms.
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Broadcasts only when an existing friend was updated.
		if (friendUpdated)
			broadcastRefresh("REFRESH_FRIEND");
	}

	public void refreshPhoneBook() {
		refreshPhoneBook(50);
	}

	/**
	 * Reports whether gmt has been received, not whether a socket exists. closeSocket() clears it.
	 */
	public boolean isConnect() {
		return haveGmt;
	}

	public boolean sendGroupWork(String groupId, String workId,
			String workName, String startDate, String endDate) {
		NKGonLineDBUtl.dbInsertGroupWork(this, groupId, workId, startDate, endDate);
		return sendLeadingCode7(groupId, workId, workName, startDate, endDate);
	}

	// 通知好友及群組成員自己上線
	public void notifyOnLine() {
		if (clientSocket == null || loginId.length() == 0)
			return;

		try {
			ArrayList<HashMap<String, String>> friends = new ArrayList<HashMap<String, String>>();
			NKGonLineDBUtl.dbQueryAllFriends(this, friends, null, false, loginId);
			for (int i = 0; i < friends.size(); i++) {
				sendLeadingCode6(friends.get(i).get("EMAIL"), loginId);
				Thread.sleep(20);
			}

			ArrayList<HashMap<String, String>> members = new ArrayList<HashMap<String, String>>();
			NKGonLineDBUtl.dbQueryGroupMemberUnique(this, members, true);
			for (int i = 0; i < members.size(); i++) {
				String email = members.get(i).get("EMAIL");
				// Members who are already friends were notified in the first loop and are skipped
				// here.
				if (!NKGonLineDBUtl.dbExistFriend(this, email)) {
					sendLeadingCode6(email, loginId);
					Thread.sleep(20);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void checkAllPortrait() {
		ArrayList<HashMap<String, String>> friends = new ArrayList<HashMap<String, String>>();
		NKGonLineDBUtl.dbQueryAllFriends(this, friends, null, false, loginId);
		for (int i = 0; i < friends.size(); i++) {
			// Blank and own addresses are skipped; there is a 50 ms pause between requests.
			String email = friends.get(i).get("EMAIL").trim();
			if (email.length() == 0 || email.equalsIgnoreCase(loginId))
				continue;

			sendLeadingCodeZZ8(email);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean idChanegeProcess() {
		getSelfIdName();
		boolean loginSocketServer = loginSocketServer();
		// The follow-up work runs on its own thread because refreshPhoneBook sleeps between
		// contacts; only the login result is returned.
		new Thread(new Runnable() {
			@Override
			public void run() {
				SocketService.this.broadcastRefresh("REFRESH_FRIEND");
				SocketService.this.refreshPhoneBook(5);
				SocketService.this.sendLeadingCode_f();
				SocketService.this.sendLeadingCode_h();
			}
		}).start();
		return loginSocketServer;
	}

	// minutes: 同步間隔(分鐘)
	public void changeSyncTime(int minutes) {
		// Converts minutes to minutes × 600, so 5 becomes 3000 and a negative value becomes 0.
		float time = (minutes < 0 ? 0 : minutes) * 60.0F * 10.0F;
		syncTime = time;
		// Only a zero interval while disconnected moves reConnectCount, to 600 − 10 = 590. A
		// positive interval leaves the current count alone.
		if (time < 1 && clientSocket == null)
			reConnectCount = Math.max(600, time) - 10;
	}

	public void changServerLocation(String location, boolean reconnect) {
		// An unknown location leaves the current address and port unchanged.
		switch (location) {
		case "TAIWAN":
			ipAddr = "chat-primary.example";
			ipPort = 443;
			break;
		case "CHINA":
			ipAddr = "chat-secondary.example";
			ipPort = 8000;
			break;
		}

		if (reconnect) {
			closeSocket();
			haveGcmMessage = true;
			// closeSocket() has just set reConnectCount to 0, so this must come after it. Setting
			// it to 10 below the larger of 600 and syncTime keeps the new value from being wiped.
			reConnectCount = Math.max(600, syncTime) - 10;
		}
	}

	// close socket
	private void closeSocket() {
		try {
			if (clientSocket != null) {
				// The reading thread is interrupted before the socket is closed. When clientSocket
				// is already null nothing happens, including no NETWORK_OFF broadcast.
				if (clientSocketThread != null) {
					clientSocketThread.interrupt();
				}
				clientSocket.close();
				clientSocket = null;
				inStream = null;
				outStream = null;
				haveGmt = false;

				// 廣播通知activity
				broadcastRefresh("NETWORK_OFF");
				PreferenceForLink.saveSocketOnline(this, false);

				// The counters are reset and the offline time recorded only on an actual
				// disconnect.
				clock = 200;
				testSendPacketCount = 0;
				reConnectCount = 0;
				gcmCount = 0;
				preOffLine = new Date().getTime();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// file loader queue
	@SuppressWarnings("unchecked")
	private void checkQueue() {
		// 現在是否正在執行作業
		HashMap<String, Object> last_data = loadFileStatus;
		// Same rule as downloadFile: LOAD must never be null.
		String loadStatus = (String) last_data.get("LOAD");
		if (loadStatus.equalsIgnoreCase("UPLOAD")
				|| loadStatus.equalsIgnoreCase("DOWNLOAD")) {
			// While a transfer is running, nothing new is taken from the queue; only one upload or
			// download is active at a time. With clock at 200, each call adds 2, so the timeout is
			// hit after 150 calls.
			loadFileCount += clock / 100;

			if (loadFileCount >= 300) {
				loadFileCount = 0;
				Log.v("SocketService", "\u6a94\u6848\u50b3\u8f38\u4f5c\u696dTime Out");
				checkLoadFileStatus();
			}
			return;
		}

		// 無資料
		if (loadFileQueue.size() == 0)
			return;

		// 取出最古老未處理的資料
		HashMap<String, ?> item = loadFileQueue.poll();
		// An entry with an empty name is discarded and the status reset, so the queue keeps
		// moving.
		if (((String) item.get("FILE_NAME")).length() == 0) {
			resetLoadFileStatus();
			return;
		}

		// 將要處理的欄位資訊都存入 loadFileStatus
		loadFileStatus.put("LOAD", item.get("LOAD"));
		loadFileStatus.put("FILE_NAME", item.get("FILE_NAME"));
		loadFileStatus.put("TYPE", item.get("TYPE"));
		loadFileStatus.put("KIND", item.get("KIND"));
		loadFileStatus.put("DATE", item.get("DATE"));
		loadFileStatus.put("TIME", item.get("TIME"));
		loadFileStatus.put("TARGET_ID", item.get("TARGET_ID"));
		loadFileStatus.put("TARGET_NAME", item.get("TARGET_NAME"));
		loadFileStatus.put("GROUP_ID", item.get("GROUP_ID"));
		loadFileStatus.put("NOTIFY", item.get("NOTIFY"));
		loadFileStatus.put("SOURCE_FILE_NAME", item.get("SOURCE_FILE_NAME"));
		loadFileStatus.put("SOURCE_ID", item.get("SOURCE_ID"));
		loadFileStatus.put("SERVER_DATE_TIME", item.get("SERVER_DATE_TIME"));
		loadFileStatus.put("IS_SELF", item.get("IS_SELF"));
		loadFileStatus.put("GROUP_TYPE", item.get("GROUP_TYPE"));
		loadFileStatus.put("READ_COUNT", item.get("READ_COUNT"));
		loadFileStatus.put("RECEIVE_COUNT", item.get("RECEIVE_COUNT"));

		// upload
		if (((String) item.get("LOAD")).equalsIgnoreCase("UPLOAD")) {
			String fileName = "";
			if (((String) item.get("TYPE")).equalsIgnoreCase("PHOTO")
					|| ((String) item.get("TYPE")).equalsIgnoreCase("PORTRAIT")) {
				fileName = (String) linkFilePath.get("IMAGE_SEND") + "/"
						+ item.get("FILE_NAME");
			} else if (((String) item.get("TYPE")).equalsIgnoreCase("SOUND")) {
				fileName = (String) linkFilePath.get("SOUND_SEND") + "/"
						+ item.get("FILE_NAME");
			} else if (((String) item.get("TYPE")).equalsIgnoreCase("FILE")) {
				// FILE uploads read from the original path given by the caller; photos, portraits
				// and sounds read from the app's send folders.
				fileName = (String) item.get("SOURCE_FILE_NAME");
			} else {
				resetLoadFileStatus();
				return;
			}

			File uploadfile = new File(fileName);
			if (!uploadfile.exists()) {
				resetLoadFileStatus();
				return;
			}
			// Zero-length and missing files are dropped, since there would be no first chunk to
			// send.
			if (uploadfile.length() == 0) {
				resetLoadFileStatus();
				return;
			}

			// get file content
			byte[] bytes = new byte[8000];
			// Only the first chunk is sent here, at most 8000 bytes. A 20000-byte file sends bytes
			// 0–7999, and a 3000-byte file sends all 3000.
			int size = (int) Math.min(8000, uploadfile.length());
			loadFileStatus.put("FILE_LENGTH", uploadfile.length());
			loadFileStatus.put("BYTE_OFFSET", (long) 0);
			loadFileStatus.put("BYTE_COUNT", size);
			if (Utl.getFileContent(fileName, bytes, 0, size) <= 0) {
				resetLoadFileStatus();
				return;
			}

			// send file content to server
			sendLeadingCodeZZ3((String) item.get("FILE_NAME"),
					uploadfile.length(), 0, (int) Math.min(8000,
							uploadfile.length()), bytes);
		}// upload

		// download
		else if (((String) item.get("LOAD")).equalsIgnoreCase("DOWNLOAD")) {
			loadFileStatus.put("FILE_LENGTH", (long) 0);
			loadFileStatus.put("BYTE_OFFSET", (long) 0);
			loadFileStatus.put("BYTE_COUNT", 0);

			// ILL and APP downloads use the L request with KIND; every other type uses ZZ1 by name
			// only.
			if (!((String) item.get("TYPE")).equalsIgnoreCase("ILL")
					&& !((String) item.get("TYPE")).equalsIgnoreCase("APP")) {
				sendLeadingCodeZZ1((String) item.get("FILE_NAME"));
			} else {
				sendLeadingCodeL((String) item.get("FILE_NAME"),
						(String) item.get("KIND"));
			}
		}// download

	}// checkQueue

	/*
	 * master task(when online)
	 */
	private void todoWhenOnline() {
		// 發出廣播說明已連上server -----------------
		broadcastRefresh("SOCKET_CONNECT");
		// After a server restart the first-login sync is skipped once and the flag is cleared.
		if (isServerRestart) { // 伺服器重啟時不用再做初登同步
			isServerRestart = false;
		}
		else { // 初登 socket
			// A saved last talk time means only newer data is requested; an empty one means a full
			// first sync.
			if (lastTalkDateTime.length() > 0)
				sendLeadingCode_e(); // further sync data
			else {

				sendLeadingCode_f(); //初登sock
			}
			try {
				// delay 0.5秒
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			sendLeadingCodeZJ();
		}

		checkLoadFileStatus();
		if (PreferenceForLink.needCheckBroadcast(SocketService.this)) {
			isClearTalkData = false;
			// The phone book and portrait pass runs at most once for the life of this service
			// instance.
			if (!haveRefreshPhoneBook) {
				haveRefreshPhoneBook = true;
				refreshPhoneBook(5);
				checkAllPortrait();
			}
		}
		checkTalkNoSend();
	}// todoWhenOnline

	/*
	 * Async for receiving data
	 */
	private boolean startGetData() {
		if (inStream == null) // 尚未連上線
			return false;

		try {

			// Reads only what is already available, so this never blocks. It returns true as soon
			// as nothing is waiting. The loop also ends when closeSocket() clears inStream.
			while (inStream != null) {
				int length = inStream.available();
				if (length <= 0)
					return true;

				// get data
				byte[] inData = new byte[length];
				// Any received data resets testReceiveCount.
				if (inStream.read(inData) > 0) {
					testReceiveCount = 0;// reset

					// process data
					processClientReceiveData(inData, length, clientPackage);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			Log.v("SocketService", "startGetData() error=" + e.getMessage());
			return false;
		}

		return true;
	}// startGetData

	private void receiveMessage(String senderId, String senderName,
			String talkId, String content, int groupType, boolean isSelf,
			String attachType, String serverDateTime, String sourceId,
			boolean updateFriend) {
		// Passes 0 for the two trailing counts.
		receiveMessage(senderId, senderName, talkId, content, groupType,
				isSelf, attachType, serverDateTime, sourceId, updateFriend, 0, 0);
	}
}

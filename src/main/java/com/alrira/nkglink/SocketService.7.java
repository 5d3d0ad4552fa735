package com.alrira.nkglink;
import android.app.Service;
import android.os.Bundle;
import android.util.Log;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.Utl;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public class SocketService extends Service {

	private String loginId;
	private HashMap<String, String> linkFilePath;
	/**
	 * Each pending download is a map with the same keys as loadFileStatus. Duplicates are found by
	 * comparing whole maps.
	 */
	private LinkedList<HashMap<String, Object>> loadFileQueue;
	private HashMap<String, Object> loadFileStatus;	// 紀錄讀取檔案資料
	private float loadFileCount;

	// 前置碼G: 收到個人檔案訊息 (PHOTO / ILL / SOUND / PORTRAIT)
	private void processLeadingCodeG(PackageData data) {
		// 196 is the end of the last field: kind at offset 186, 10 bytes. Fields start at offset
		// 1.
		if (data.packetLength < 196) {
			return;
		}
		try {
			new String(data.dataBuf, 1, 40, "UTF-8").trim();
			String targetId = new String(data.dataBuf, 41, 40, "UTF-8").trim();
			String targetName = new String(data.dataBuf, 81, 30, "UTF-8").trim();
			String date = new String(data.dataBuf, 111, 8, "UTF-8").trim();
			String time = new String(data.dataBuf, 119, 6, "UTF-8").trim();
			String notify = new String(data.dataBuf, 125, 1, "UTF-8").trim();
			String fileName = new String(data.dataBuf, 126, 50, "UTF-8").trim();
			String fileType = new String(data.dataBuf, 176, 10, "UTF-8").trim();
			String kind = new String(data.dataBuf, 186, 10, "UTF-8").trim();
			if (fileType.equalsIgnoreCase("PHOTO")) {
				// An image already in the database is acknowledged at once and not downloaded
				// again.
				if (NKGonLineDBUtl.dbExistImage(this, fileName)) {
					sendLeadingCodeZG("", targetId, date + time);
					return;
				}
				// 先下載小圖
				String smallImageFileName = Utl.getSmallImageFileName(fileName);
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Only the small version of the photo is queued here, under KIND "SMALL".
				map.put("LOAD", "DOWNLOAD");
				map.put("FILE_NAME", smallImageFileName);
				map.put("TYPE", "PHOTO");
				map.put("KIND", "SMALL");
				map.put("DATE", date);
				map.put("TIME", time);
				map.put("TARGET_ID", targetId);
				map.put("TARGET_NAME", targetName);
				map.put("GROUP_ID", "");
				map.put("NOTIFY", notify);
				map.put("SERVER_DATE_TIME", date + time);
				// 已在佇列或正在下載
				if (loadFileQueue.indexOf(map) >= 0 || ((String) loadFileStatus.get("LOAD"))
						.equalsIgnoreCase("DOWNLOAD")
						&& ((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(smallImageFileName)) {
					// Reached when an equal map is already queued (HashMap equality compares every
					// key and value) or the active download has this file name, ignoring case.
					// Because && binds tighter than ||, the status test is one alternative on its
					// own.
					return;
				}
				loadFileQueue.add(map);
			} else if (fileType.equalsIgnoreCase("ILL")) {
				if (!NKGonLineDBUtl.dbExistImage(this, fileName)) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("LOAD", "DOWNLOAD");
					map.put("FILE_NAME", fileName);
					map.put("TYPE", "ILL");
					map.put("KIND", kind);
					map.put("DATE", date);
					map.put("TIME", time);
					map.put("TARGET_ID", targetId);
					map.put("TARGET_NAME", targetName);
					map.put("GROUP_ID", "");
					map.put("NOTIFY", notify);
					if (loadFileQueue.indexOf(map) >= 0 || ((String) loadFileStatus.get("LOAD"))
							.equalsIgnoreCase("DOWNLOAD")
							&& ((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)) {
						return;
					}
					// The message is written to the database before its image is queued, with the
					// notify flag false. Notification for ILL downloads is raised in the chunk
					// handler once the file is complete.
					receiveMessageOnlyDB(targetId, targetName, date + time, fileName, 0, false, "", "ILL", date + time, true);
					loadFileQueue.add(map);
				} else {
					sendLeadingCodeZG("", targetId, date + time);
					if (notify.equalsIgnoreCase("Y")) {
						receiveMessage(targetId, targetName, date + time, fileName, 0, true, "", "ILL", date + time, true);
					} else {
						receiveMessage(targetId, targetName, date + time, fileName, 0, false, "", "ILL", date + time, true);
					}
				}
			} else if (fileType.equalsIgnoreCase("SOUND")) {
				sendLeadingCodeZG("", targetId, date + time);
				if (notify.equalsIgnoreCase("Y")) {
					receiveMessage(targetId, targetName, date + time, fileName, 0, true, "", "SOUND", date + time, true);
				} else {
					receiveMessage(targetId, targetName, date + time, fileName, 0, false, "", "SOUND", date + time, true);
				}
			} else if (fileType.equalsIgnoreCase("PORTRAIT")) {
				// A portrait is answered with code 5 rather than ZG and is always queued, without
				// a database check.
				sendLeadingCode5(targetId, loginId, date + time, targetName);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("LOAD", "DOWNLOAD");
				map.put("FILE_NAME", fileName);
				map.put("TYPE", "PORTRAIT");
				map.put("KIND", "");
				map.put("DATE", date);
				map.put("TIME", time);
				map.put("TARGET_ID", targetId);
				map.put("TARGET_NAME", targetName);
				map.put("GROUP_ID", "");
				map.put("NOTIFY", notify);
				if (loadFileQueue.indexOf(map) >= 0 || ((String) loadFileStatus.get("LOAD"))
						.equalsIgnoreCase("DOWNLOAD") && ((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)) {
					return;
				}
				loadFileQueue.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 前置碼I: 收到群組檔案訊息 (PHOTO / ILL / SOUND)
	private void processLeadingCodeI(PackageData data) {
		// 256 is the end of the last field: kind at offset 246, 10 bytes.
		if (data.packetLength < 256) {
			return;
		}
		try {
			new String(data.dataBuf, 1, 40, "UTF-8").trim();
			String groupId = new String(data.dataBuf, 41, 60, "UTF-8").trim();
			String targetId = new String(data.dataBuf, 101, 40, "UTF-8").trim();
			String targetName = new String(data.dataBuf, 141, 30, "UTF-8").trim();
			String date = new String(data.dataBuf, 171, 8, "UTF-8").trim();
			String time = new String(data.dataBuf, 179, 6, "UTF-8").trim();
			String notify = new String(data.dataBuf, 185, 1, "UTF-8").trim();
			String fileName = new String(data.dataBuf, 186, 50, "UTF-8").trim();
			String fileType = new String(data.dataBuf, 236, 10, "UTF-8").trim();
			String kind = new String(data.dataBuf, 246, 10, "UTF-8").trim();
			// The member's name is updated for every file type, before the type is checked.
			NKGonLineDBUtl.dbUpdateGroupMemberAnonymous(this, groupId, targetId, targetName);
			if (fileType.equalsIgnoreCase("PHOTO")) {
				if (NKGonLineDBUtl.dbExistImage(this, fileName)) {
					sendLeadingCodeZG(groupId, targetId, date + time);
					return;
				}
				// 先下載小圖
				String smallImageFileName = Utl.getSmallImageFileName(fileName);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("LOAD", "DOWNLOAD");
				map.put("FILE_NAME", smallImageFileName);
				map.put("TYPE", "PHOTO");
				map.put("KIND", "SMALL");
				map.put("DATE", date);
				map.put("TIME", time);
				map.put("TARGET_ID", targetId);
				map.put("TARGET_NAME", targetName);
				map.put("GROUP_ID", groupId);
				map.put("NOTIFY", notify);
				map.put("SERVER_DATE_TIME", date + time);
				if (loadFileQueue.indexOf(map) >= 0 || ((String) loadFileStatus.get("LOAD"))
						.equalsIgnoreCase("DOWNLOAD")
						&& ((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(smallImageFileName)) {
					return;
				}
				loadFileQueue.add(map);
			} else if (fileType.equalsIgnoreCase("ILL")) {
				if (!NKGonLineDBUtl.dbExistImage(this, fileName)) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("LOAD", "DOWNLOAD");
					map.put("FILE_NAME", fileName);
					map.put("TYPE", "ILL");
					map.put("KIND", kind);
					map.put("DATE", date);
					map.put("TIME", time);
					map.put("TARGET_ID", targetId);
					map.put("TARGET_NAME", targetName);
					map.put("GROUP_ID", groupId);
					map.put("NOTIFY", notify);
					if (loadFileQueue.indexOf(map) >= 0 || ((String) loadFileStatus.get("LOAD"))
							.equalsIgnoreCase("DOWNLOAD")
							&& ((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)) {
						return;
					}
					// In the group form, the group ID comes first, the group flag is 1 and the
					// sender ID is passed separately.
					receiveMessageOnlyDB(groupId, targetName, date + time, fileName, 1, false, targetId, "ILL", date + time, true);
					loadFileQueue.add(map);
				} else {
					sendLeadingCodeZG(groupId, targetId, date + time);
					if (notify.equalsIgnoreCase("Y")) {
						receiveMessage(groupId, targetName, date + time, fileName, 1, true, targetId, "ILL", date + time, true);
					} else {
						receiveMessage(groupId, targetName, date + time, fileName, 1, false, targetId, "ILL", date + time, true);
					}
				}
			} else if (fileType.equalsIgnoreCase("SOUND")) {
				sendLeadingCodeZG(groupId, targetId, date + time);
				if (notify.equalsIgnoreCase("Y")) {
					receiveMessage(groupId, targetName, date + time, fileName, 1, true, targetId, "SOUND", date + time, true);
				} else {
					receiveMessage(groupId, targetName, date + time, fileName, 1, false, targetId, "SOUND", date + time, true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 前置碼K: 表情符號內容
	private void processLeadingCodeK(PackageData data) {
		// The content runs from byte 1 to the end of the packet, so its length is packetLength -
		// 1.
		if (data.packetLength < 5) {
			return;
		}
		try {
			broadcastRefresh("EMOTICONS_CONTENT", new String(data.dataBuf, 1, data.packetLength - 1, "UTF-8").trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 前置碼M: 檔案長度回報，開始下載
	private void processLeadingCodeM(PackageData data) {
		// 71 is the end of the length field at offset 61, 10 bytes.
		if (data.packetLength < 71) {
			return;
		}
		try {
			String fileName = new String(data.dataBuf, 1, 50, "UTF-8").trim();
			String kind = new String(data.dataBuf, 51, 10, "UTF-8").trim();
			long fileLength = Long.parseLong(new String(data.dataBuf, 61, 10, "UTF-8").trim());
			// Only a length reply for the file currently being downloaded is acted on; stale
			// replies are dropped.
			if (!((String) loadFileStatus.get("LOAD")).equalsIgnoreCase("DOWNLOAD")
					|| ((String) loadFileStatus.get("FILE_NAME")).length() == 0
					|| !((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)) {
				return;
			}
			loadFileCount = 0.0F;
			if (fileLength > 0L) {
				// The first request starts at offset 0 for at most 8000 bytes. For example, a
				// 20000-byte file starts with 8000.
				sendLeadingCodeN(fileName, kind, fileLength, 0L, (int) Math.min(8000L, fileLength));
			} else {
				// 檔案不存在
				if (!kind.equalsIgnoreCase("APP") && ((String) loadFileStatus.get("DATE")).length() > 0) {
					if (((String) loadFileStatus.get("GROUP_ID")).length() == 0) {
						sendLeadingCodeZG("", (String) loadFileStatus.get("TARGET_ID"),
								(String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"));
					} else {
						sendLeadingCodeZG((String) loadFileStatus.get("GROUP_ID"),
								(String) loadFileStatus.get("TARGET_ID"),
								(String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"));
					}
				}
				broadcastRefreshFileReceive(fileName, 0L, 0L, 0, (String) loadFileStatus.get("TYPE"));
				resetLoadFileStatus();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 前置碼P: 檔案分段資料
	private void processLeadingCodeP(PackageData data) {
		if (data.packetLength < 126 && data.packetLength >= 8192) {
			return;
		}
		try {
			String fileName = new String(data.dataBuf, 1, 50, "UTF-8").trim();
			String kind = new String(data.dataBuf, 51, 10, "UTF-8").trim();
			long fileLength = Long.parseLong(new String(data.dataBuf, 61, 10, "UTF-8").trim());
			long byteOffset = Long.parseLong(new String(data.dataBuf, 71, 10, "UTF-8").trim());
			int byteCount = Integer.parseInt(new String(data.dataBuf, 81, 4, "UTF-8").trim());
			// A chunk is accepted only if it is for the file being downloaded and its offset and
			// count equal the ones last requested; anything else goes to the re-request at the
			// end.
			if (((String) loadFileStatus.get("LOAD")).equalsIgnoreCase("DOWNLOAD")
					&& ((String) loadFileStatus.get("FILE_NAME")).length() != 0
					&& ((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)
					&& ((Long) loadFileStatus.get("BYTE_OFFSET")).longValue() == byteOffset
					&& ((Integer) loadFileStatus.get("BYTE_COUNT")).intValue() == byteCount) {
				loadFileCount = 0.0F;
				if (fileLength <= 0L) {
					broadcastRefreshFileReceive(fileName, 0L, 0L, 0, (String) loadFileStatus.get("TYPE"));
					resetLoadFileStatus();
					return;
				}
				// 檔案長度不符，重新要求
				if (((Long) loadFileStatus.get("FILE_LENGTH")).longValue() != fileLength) {
					if ((Long) loadFileStatus.get("BYTE_OFFSET") < (Long) loadFileStatus.get("FILE_LENGTH")
							&& (Long) loadFileStatus.get("FILE_LENGTH") > 0L
							&& ((String) loadFileStatus.get("FILE_NAME")).length() > 0
							&& ((String) loadFileStatus.get("LOAD")).equalsIgnoreCase("DOWNLOAD")) {
						sendLeadingCodeN((String) loadFileStatus.get("FILE_NAME"), (String) loadFileStatus.get("KIND"),
								(Long) loadFileStatus.get("FILE_LENGTH"), (Long) loadFileStatus.get("BYTE_OFFSET"),
								(Integer) loadFileStatus.get("BYTE_COUNT"));
					}
					return;
				}
				// The header ends at byte 85 (the count field is 81..84), so the payload must be
				// exactly packetLength - 85 bytes and at most 8000. For example, packetLength 8085
				// gives byteCount 8000. A chunk failing this check falls through to the plain
				// return below, with no re-request.
				if (byteCount == data.packetLength - 85 && byteCount <= 8000) {
					long nextOffset = byteOffset + byteCount;
					if (nextOffset <= fileLength) {
						// Rejects empty names, "." and "..", and any name with a path component,
						// so the file cannot be written outside the download or image folder. The
						// download ends with flag 1.
						if (!isPlainFileName(fileName)) {
							broadcastRefreshFileReceive(fileName, fileLength, byteOffset, 1, (String) loadFileStatus.get("TYPE"));
							resetLoadFileStatus();
							return;
						}
						String downloadPath;
						String filePath;
						if (kind.equalsIgnoreCase("APP")) {
							filePath = (String) linkFilePath.get("DOWNLOAD") + "/" + fileName;
							// Chunks go to "<name>_download" and are renamed to the final path
							// only after the size check, so a partial file never sits under the
							// final name.
							downloadPath = (String) linkFilePath.get("DOWNLOAD") + "/" + fileName + "_download";
						} else {
							filePath = (String) linkFilePath.get("IMAGE") + "/" + fileName;
							downloadPath = (String) linkFilePath.get("IMAGE") + "/" + fileName + "_download";
						}
						// The first chunk clears any temp file left by an earlier attempt before
						// writing starts.
						if (byteOffset == 0L) {
							Utl.fileDelete(downloadPath);
						}
						byte[] chunk = new byte[byteCount];
						System.arraycopy(data.dataBuf, 85, chunk, 0, byteCount);
						Utl.downloadToFile(downloadPath, fileLength, byteOffset, byteCount, chunk);
						// For example, with fileLength 20000 and nextOffset 16000, the next
						// request is 4000 bytes. On the last chunk it is 0 and is not used.
						int nextCount = (int) Math.min(8000L, fileLength - nextOffset);
						// 尚未下載完成，要求下一段
						if (nextOffset < fileLength) {
							broadcastRefreshFileReceive(fileName, fileLength, nextOffset, 0, (String) loadFileStatus.get("TYPE"));
							sendLeadingCodeN(fileName, kind, fileLength, nextOffset, nextCount);
							return;
						}
						File file = new File(downloadPath);
						// The finished temp file must have exactly the announced length. Otherwise
						// it is deleted and the download ends with flag 1, the same as the
						// rejected-name path.
						if (file.length() != fileLength) {
							file.delete();
							broadcastRefreshFileReceive(fileName, fileLength, fileLength, 1, (String) loadFileStatus.get("TYPE"));
							resetLoadFileStatus();
							return;
						}
						// Any previous copy at the final path is removed before the rename.
						Utl.fileDelete(filePath);
						file.renameTo(new File(filePath));
						broadcastRefreshFileReceive(fileName, fileLength, nextOffset, 0, (String) loadFileStatus.get("TYPE"));
						if (!kind.equalsIgnoreCase("APP")) {
							// 圖片存入資料庫
							NKGonLineDBUtl.dbInsertImage(this, "", filePath, fileName, "ILL", kind);
							Utl.fileDelete(filePath);
							boolean isSelf = Boolean.parseBoolean((String) loadFileStatus.get("IS_SELF"));
							// A download with an empty DATE has no chat message behind it and is
							// reported as an emoticon download.
							if (((String) loadFileStatus.get("DATE")).length() == 0) {
								broadcastRefresh("REFRESH_EMOTICONS_DOWNLOAD_OK", fileName);
							} else if (((String) loadFileStatus.get("GROUP_ID")).length() == 0) {
								// No receipt acknowledgement is sent when the sender is the
								// logged-in user.
								if (!loginId.equalsIgnoreCase((String) loadFileStatus.get("TARGET_ID"))) {
									sendLeadingCodeZG("", (String) loadFileStatus.get("TARGET_ID"),
											(String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"));
								}
								NKGonLineDBUtl.dbUpdateTalkSend(this, (String) loadFileStatus.get("TARGET_ID"),
										(String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"),
										isSelf);
								if (((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)) {
									if (((String) loadFileStatus.get("NOTIFY")).equalsIgnoreCase("Y")) {
										receiveMessageOnlyNotify((String) loadFileStatus.get("TARGET_ID"),
												(String) loadFileStatus.get("TARGET_NAME"),
												(String) loadFileStatus.get("DATE")
												+ (String) loadFileStatus.get("TIME"), fileName, 0, true,
												(String) loadFileStatus.get("TARGET_ID"),
												(String) loadFileStatus.get("TYPE"),
												(String) loadFileStatus.get("SERVER_DATE_TIME"), isSelf);
									} else {
										receiveMessageOnlyNotify((String) loadFileStatus.get("TARGET_ID"),
												(String) loadFileStatus.get("TARGET_NAME"),
												(String) loadFileStatus.get("DATE")
												+ (String) loadFileStatus.get("TIME"), fileName, 0, false,
												(String) loadFileStatus.get("TARGET_ID"),
												(String) loadFileStatus.get("TYPE"),
												(String) loadFileStatus.get("SERVER_DATE_TIME"), isSelf);
									}
								}
							} else {
								if (!loginId.equalsIgnoreCase((String) loadFileStatus.get("TARGET_ID"))) {
									sendLeadingCodeZG((String) loadFileStatus.get("GROUP_ID"),
											(String) loadFileStatus.get("TARGET_ID"),
											(String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"));
								}
								NKGonLineDBUtl.dbUpdateTalkSend(this, (String) loadFileStatus.get("GROUP_ID"),
										(String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"),
										isSelf);
								if (((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)) {
									if (((String) loadFileStatus.get("NOTIFY")).equalsIgnoreCase("Y")) {
										receiveMessageOnlyNotify((String) loadFileStatus.get("GROUP_ID"),
												(String) loadFileStatus.get("TARGET_NAME"),
												(String) loadFileStatus.get("DATE")
												+ (String) loadFileStatus.get("TIME"), fileName, 1, true,
												(String) loadFileStatus.get("TARGET_ID"),
												(String) loadFileStatus.get("TYPE"),
												(String) loadFileStatus.get("SERVER_DATE_TIME"), isSelf);
									} else {
										receiveMessageOnlyNotify((String) loadFileStatus.get("GROUP_ID"),
												(String) loadFileStatus.get("TARGET_NAME"),
												(String) loadFileStatus.get("DATE")
												+ (String) loadFileStatus.get("TIME"), fileName, 1, false,
												(String) loadFileStatus.get("TARGET_ID"),
												(String) loadFileStatus.get("TYPE"),
												(String) loadFileStatus.get("SERVER_DATE_TIME"), isSelf);
									}
								}
							}
						}
						resetLoadFileStatus();
						return;
					}
				}
				return;
			}
			// 非預期的分段，重新要求目前分段
			if ((Long) loadFileStatus.get("BYTE_OFFSET") < (Long) loadFileStatus.get("FILE_LENGTH")
					&& (Long) loadFileStatus.get("FILE_LENGTH") > 0L
					&& ((String) loadFileStatus.get("FILE_NAME")).length() > 0
					&& ((String) loadFileStatus.get("LOAD")).equalsIgnoreCase("DOWNLOAD")) {
				// An unexpected chunk re-sends the last stored request unchanged, but only while a
				// download is active and its offset is still below the stored length.
				sendLeadingCodeN((String) loadFileStatus.get("FILE_NAME"), (String) loadFileStatus.get("KIND"),
						(Long) loadFileStatus.get("FILE_LENGTH"), (Long) loadFileStatus.get("BYTE_OFFSET"),
						(Integer) loadFileStatus.get("BYTE_COUNT"));
			}
			return;
		} catch (Exception e) {
			// A parse error here abandons the whole download by resetting the status, unlike the
			// other handlers, which only log.
			e.printStackTrace();
			Log.v("SocketService", "processLeadingCodeP error:" + e.getMessage());
			resetLoadFileStatus();
		}
	}

	private static boolean isPlainFileName(String name) {
		return name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}

	// 前置碼Q: 對方沒有 NKGLINK
	private void processLeadingCodeQ(PackageData data) {
		// 81 is the end of the ID field at offset 41, 40 bytes.
		if (data.packetLength < 81) {
			return;
		}
		try {
			String id = new String(data.dataBuf, 41, 40, "UTF-8").trim();
			Bundle bundle = new Bundle();
			bundle.putString("ID", id);
			broadcastRefresh("NO_NKGLINK", bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

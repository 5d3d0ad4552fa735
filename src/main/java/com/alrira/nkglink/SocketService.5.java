package com.alrira.nkglink;

import android.app.Service;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Each send method builds one request as a leading code of one to three ASCII letters followed by
 * fixed-width fields at fixed offsets. Because every buffer starts filled with 0x20, short values
 * are right-padded with spaces. Longer values are cut to the field width without any error. Text
 * goes through String.getBytes(), which uses the platform default charset, so a multi-byte
 * character can be split at a field boundary.
 */
@SuppressWarnings("deprecation")
public class SocketService extends Service{
	
	private String queryAppId;															//詢問徵信者識別碼
	private String fileDownloadId;      												//檔案傳送識別碼
	private String loginId;             												//登入者代碼
	private String loginName;           												//登入者名稱
	private String lastTalkDateTime;    												//上次對談時間	
	private boolean isRenew;    														//是否重整訊息設定

	// TCP設定
	private SocketServiceExt extCode = null;
	private OutputStream outStream = null; 												//輸出串流

	//檔案讀取狀態
	private HashMap<String,Object> loadFileStatus; 										//來源檔案資訊
	/**
	 * This counter is reset to 0 by ZZ1, ZZ3 and ZZ5.
	 */
	private float loadFileCount;        												//已遞送封包數

	//******************************************************************************************
	//                                       
	//      封包傳送方法
	//                                    
	//******************************************************************************************	
	/**
	 * 前導字元 X
	 */
	public boolean sendLeadingCodeX() {
		byte[] packet = new byte[45];  	//封包
		Arrays.fill(packet,  (byte)32);  //將 packet 全部填滿空白(0x20)
		// Any exception here, such as one from a null queryAppId, is caught and reported as false.
		// Methods without a try block, such as sendLeadingCode_a, let the exception reach the
		// caller instead.
		try {
			packet[0] = 0x58; 		//字元 X

			// 詢問徵信者識別碼(40bytes)
			byte[] obj = queryAppId.getBytes();
			System.arraycopy(obj, 0, packet, 1, Math.min(40, obj.length));

			// The code byte plus the 40-byte id makes 41 bytes passed on, out of a 45-byte buffer.
			return sendPacket(packet, 41);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 前導字元 Y
	 */
	public boolean sendLeadingCodeY(String GroupID, String TerminalID) {  		
		byte[] packet = new byte[155]; 	//封包
		Arrays.fill(packet, (byte)32);  //將 packet 全部填滿空白(0x20)
		try {
			packet[0] = 0x59; 		//字元 Y

	    	//群組代碼(40bytes)
	    	byte[] obj = GroupID.getBytes();
	    	System.arraycopy(obj, 0, packet, 1, Math.min(40, obj.length));

			// 使用者代碼(60bytes)
			obj = loginId.getBytes();
			System.arraycopy(obj, 0, packet, 41, Math.min(60, obj.length));

	    	//使用者名稱(30bytes)
	    	obj = loginName.getBytes();
	    	System.arraycopy(obj, 0, packet, 101, Math.min(30, obj.length));

	    	//終端機代號(20bytes)
	    	obj = TerminalID.getBytes();
	    	System.arraycopy(obj, 0, packet, 131, Math.min(20, obj.length));

			// The sent length is 1 + 40 + 60 + 30 + 20 = 151 bytes, so the last four bytes of the
			// 155-byte buffer are not passed.
			return sendPacket(packet, 151);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 前導字元 a
	 */
	public boolean sendLeadingCode_a(String state,     // 狀態(1)
			String SMSID,     // 檔名(60) 或 SMSID(60)
			String AgentID,   // User Agent Id(60)
			String Tel,       // 電話號碼(40)
			String Oct,       // 傳送日期時間 yyyymmddhhnnss(14)
			String Content) { // 內容(8000) 
		
		byte[] packet = new byte[8192]; 	//封包
		
		Arrays.fill(packet, (byte)32); 	    //將 packet 全部填滿空白(0x20)
		packet[0] = 0x61; 					//字元 a

    	//狀態(1bytes)
    	byte[] obj = state.getBytes();
    	System.arraycopy(obj, 0, packet, 1, Math.min(1, obj.length));

    	//(60)=系统分配檔名
    	obj = SMSID.getBytes();
    	System.arraycopy(obj, 0, packet, 2, Math.min(60, obj.length));

    	//留觀客戶ID(60bytes)
    	obj = AgentID.getBytes();
    	System.arraycopy(obj, 0, packet, 62, Math.min(60, obj.length));
    	
    	//(40)=發送目的號碼
    	obj = Tel.getBytes();
    	System.arraycopy(obj, 0, packet, 122, Math.min(40, obj.length));

    	//(14)=留觀成立日期時間（yyyymmddhhnnss）
    	obj = Oct.getBytes();
    	System.arraycopy(obj, 0, packet, 162, Math.min(14, obj.length));

    	//(8000)=留觀內容
    	obj = Content.getBytes();
    	System.arraycopy(obj, 0, packet, 176, Math.min(8000, obj.length));

		// The length follows the content: 176 header bytes plus up to 8000 content bytes. For
		// example, a 120-byte text gives 176 + 120 = 296, and empty content sends the header
		// alone. The maximum of 8176 fits the 8192-byte buffer.
		return sendPacket(packet, 176 + Math.min(8000, obj.length));
	}
	
	/**
	 * 前導字元 b
	 */
	public boolean sendLeadingCode_b(String UserAgent,       // 留觀客戶 ID(60 bytes)
			String Status,		  // 留觀客戶置入狀態(1 byte)
			String WatchUserId,   // 使用者代碼(40 bytes)
			String WatchReason) { // 留觀記錄(100 bytes)
		
		byte[] packet = new byte[210]; 		// 封包
		
		Arrays.fill(packet, (byte)32); 		// 將packet 全部填滿空白(0x20)
		packet[0] = 0x62; 					// 字元 b
		
    	//留觀客戶 ID(60bytes)
    	byte[] obj = UserAgent.getBytes();
    	System.arraycopy(obj, 0, packet, 1, Math.min(60, obj.length));
    	
    	//留觀客戶置入狀態(1bytes)
    	obj = Status.getBytes();
    	System.arraycopy(obj, 0, packet, 61, Math.min(1, obj.length));

    	//使用者代碼(40bytes)
    	obj = WatchUserId.getBytes();
    	System.arraycopy(obj, 0, packet, 62, Math.min(40, obj.length));

    	//留觀記錄(100)
    	obj = WatchReason.getBytes();
    	System.arraycopy(obj, 0, packet, 102, Math.min(100, obj.length));
		
		// The sent length is 1 + 60 + 1 + 40 + 100 = 202 bytes.
		return sendPacket(packet, 202);
	}
	
	/**
	 * 前導字元 c
	 */
	public boolean sendLeadingCode_c(String UserAgent,       // 留觀客戶 ID(60 bytes)
			String WatchUserId,   // 使用者代碼(40 bytes)
			String Status,		  // 留觀客戶置入狀態(1 byte)
			String ReleaseReason, // 解除留觀記錄(40 bytes)
			String ReleaseRemark) { // 備注(100 bytes)
		
		byte[] packet = new byte[250]; 		// 封包
		
		Arrays.fill(packet, (byte)32); 		// 將packet 全部填滿空白(0x20)
		packet[0] = 0x63; 					// 字元 c
		
    	//留觀客戶 ID(60bytes)
    	byte[] obj = UserAgent.getBytes();
    	System.arraycopy(obj, 0, packet, 1, Math.min(60, obj.length));
    	
    	//使用者代碼(40bytes)
    	obj = WatchUserId.getBytes();
    	System.arraycopy(obj, 0, packet, 61, Math.min(40, obj.length));

    	//留觀客戶置入狀態(1bytes)
    	obj = Status.getBytes();
    	System.arraycopy(obj, 0, packet, 101, Math.min(1, obj.length));

    	//解除留觀記錄(40)
    	obj = ReleaseReason.getBytes();
    	System.arraycopy(obj, 0, packet, 102, Math.min(40, obj.length));
    	
    	//備注(100)
    	obj = ReleaseRemark.getBytes();
    	System.arraycopy(obj, 0, packet, 142, Math.min(100, obj.length));
		
		// The sent length is 1 + 60 + 40 + 1 + 40 + 100 = 242 bytes.
		return sendPacket(packet, 242);
	}
	
	/**
	 * 前導字元 d
	 */
	public boolean sendLeadingCode_d(String WatchUserId,   // 使用者代碼(60 bytes)
			String WatchContent) {   // 訊息內容字串(8000 bytes)
		
		byte[] packet = new byte[8070]; 		// 封包
		
		Arrays.fill(packet, (byte)32); 			// 將 packet 全部填滿空白(0x20)
		packet[0] = 0x64; 					// 字元 d
		
    	//使用者代碼(60bytes)
    	byte[] obj = WatchUserId.getBytes();
    	System.arraycopy(obj, 0, packet, 1, Math.min(60, obj.length));

    	//訊息內容字串(8000)
    	obj = WatchContent.getBytes();
    	System.arraycopy(obj, 0, packet, 61, Math.min(8000, obj.length));
	
		
		// This uses the same scheme: 61 + content bytes, at most 8061 of the 8070-byte buffer.
		return sendPacket(packet, 61 + Math.min(8000, obj.length));
	}
	
	/**
	 * 前導字元 e
	 * Watch message query
	 */	
	private boolean sendLeadingCode_e() {
		// This returns false without sending when loginId is empty. A null loginId throws here,
		// since the method has no try block. The same rule holds for codes f, h and j.
		if (loginId.length() == 0) return false;  //先判断loginId是否存在
		byte[] packet = new byte[60]; //封包
		Arrays.fill(packet, (byte)32); // 將packet全部填滿空白(0x20)
		packet[0] = 0x65; //字元e

		// 使用者代號(40bytes)
		byte[] obj = loginId.getBytes();
		System.arraycopy(obj, 0, packet, 1, Math.min(40, obj.length));

		// 上次寫入日期時間(14bytes)
		obj = lastTalkDateTime.getBytes();
		System.arraycopy(obj, 0, packet, 41, Math.min(14, obj.length));

		return sendPacket(packet, 55);
	}
	
	/**
	 * 前導字元 f
	 * 取得個人的 User Agent Id list
	 */	
	public boolean sendLeadingCode_f() {
		if (loginId.length() == 0) return false;  //先判断loginId是否存在
		byte[] packet = new byte[45]; 		//封包
		Arrays.fill(packet, (byte)32); 		//將packet全部填滿空白(0x20)
    	packet[0]=0x66; //字元f
    	
    	//用戶代號(40bytes)
    	byte[] obj = loginId.getBytes();
    	System.arraycopy(obj, 0, packet, 1, Math.min(40, obj.length));

		return sendPacket(packet, 41);
	}
	
	/**
	 * 前導字元 h
	 * 檢查個人是否可以存取 User Agent Id
	 */		
	public boolean sendLeadingCode_h() {
		if (loginId.length() == 0) return false;  //先判断loginId是否存在
		byte[] packet = new byte[45]; 		//封包
		Arrays.fill(packet, (byte)32); 		//將packet全部填滿空白(0x20)
		packet[0] = 0x68; //字元h
		
    	//用戶代號(40bytes)
    	byte[] obj = loginId.getBytes();
    	System.arraycopy(obj, 0, packet, 1, Math.min(40, obj.length));

		return sendPacket(packet, 41);
	}
	
	/**
	 * 前導字元 j
	 * 取得留觀客戶員資
	 */		
	private boolean sendLeadingCode_j() {
		if (loginId.length() == 0) return false;  //先判断loginId是否存在
		byte[] packet = new byte[45]; 		//封包
		Arrays.fill(packet, (byte)32);  	// 將 packet 全部填滿空白(0x20)
		packet[0] = 0x6A; 						//字元j
		
    	//用戶代號(40bytes)
    	byte[] obj = loginId.getBytes();
    	System.arraycopy(obj, 0, packet, 1, Math.min(40, obj.length));

		return sendPacket(packet, 41);
	}
	
	/**
	 * 前導字元 l
	 * 傳送簡訊
	 */		
	private boolean sendLeadingCode_l(String SMSSubject,  // 簡訊主旨(4000 bytes)
			String SMSName,     // 圖檔名稱(40)
			String Telphone,    // 電話號碼(30)
			String Oct, 		// 傳送日期時間(8)
			String SupplierID,  // 供應商 ID(6)
			String IsPublic, 	// 是否為共用資料(1)
			String Contain) {   // 內容(4000)

		byte[] packet = new byte[8192]; 	//封包
		Arrays.fill(packet, (byte)32);  //將 packet 全部填滿空白(0x20)
		packet[0] = 0x6C; 						// 字元 l

		//簡訊主旨(4000)，前置兩個位元組為主旨長度(低位元組在前)
		byte[] obj = SMSSubject.getBytes();
		// The subject is the only variable-width field that comes before other fields. Its byte
		// count, at most 4000, is written in two bytes with the low byte first; for example, 300
		// bytes gives 0x2C then 0x01. Every later field starts at 3 + len, so the receiver must
		// read this prefix to find them.
		int len = Math.min(4000, obj.length);
		packet[1] = (byte)(len & 0xff);
		packet[2] = (byte) (len >> 8);
		System.arraycopy(obj, 0, packet, 3, len);
		int offset = 3 + len;

    	//圖檔名稱(40)
    	obj = SMSName.getBytes();
    	System.arraycopy(obj, 0, packet, offset, Math.min(40, obj.length));
    	offset += 40;

    	//電話號碼(30)
    	obj = Telphone.getBytes();
    	System.arraycopy(obj, 0, packet, offset, Math.min(30, obj.length));
    	offset += 30;
    	
    	//傳送日期時間(8)
    	obj = Oct.getBytes();
    	System.arraycopy(obj, 0, packet, offset, Math.min(8, obj.length));
    	offset += 8;
    	
    	//供應商 ID(6)
    	obj = SupplierID.getBytes();
    	System.arraycopy(obj, 0, packet, offset, Math.min(6, obj.length));
    	offset += 6;
    	
    	//是否為共用資料(1)
    	obj = IsPublic.getBytes();
    	System.arraycopy(obj, 0, packet, offset, Math.min(1, obj.length));
    	offset += 1;
    	
    	//內容(4000)
    	obj = Contain.getBytes();
    	System.arraycopy(obj, 0, packet, offset, Math.min(4000, obj.length));
    	offset += Math.min(4000, obj.length);
		
    	//檢查長度
    	if (offset > 8192) return false;
  
		// The sent length is 3 + subject + 85 fixed bytes (40 + 30 + 8 + 6 + 1) + content. At most
		// this is 3 + 4000 + 85 + 4000 = 8088 bytes.
		return sendPacket(packet, offset);
	}
	
	/**
	 * 前導字元 o
	 * 解除客戶留觀
	 */		
	public boolean sendLeadingCode_o(String UserAgent,       // 留觀客戶 ID(40 bytes)
			String Status,		  // 留觀客戶狀態(8 bytes)
			String ReleaseDate) { // 留觀客戶解除留觀日期(6 bytes)
		
		byte[] packet = new byte[100]; 		// 封包
		
		Arrays.fill(packet, (byte)32); 		// 將packet 全部填滿空白(0x20)
		packet[0] = 0x6F; 					// 字元 o
		
    	//使用者代碼(40bytes)
    	byte[] obj = loginId.getBytes();
    	// Codes o and p do not check for an empty loginId, so an empty id goes out as 40 spaces.
    	System.arraycopy(obj, 0, packet, 1, Math.min(40, obj.length));
    	
    	//留觀客戶 ID(40bytes)
    	obj = UserAgent.getBytes();
    	System.arraycopy(obj, 0, packet, 41, Math.min(40, obj.length));

    	//留觀客戶狀態(8bytes)
    	obj = Status.getBytes();
    	System.arraycopy(obj, 0, packet, 81, Math.min(8, obj.length));

    	//留觀客戶解除留觀日期(6)
    	obj = ReleaseDate.getBytes();
    	System.arraycopy(obj, 0, packet, 89, Math.min(6, obj.length));
		
		// The sent length is 1 + 40 + 40 + 8 + 6 = 95 bytes.
		return sendPacket(packet, 95);
	}
	
	/**
	 * 前導字元 p
	 * 置入客戶留觀
	 */		
	public boolean sendLeadingCode_p(String UserAgent,       // 留觀客戶 ID(60 bytes)
			String Status) {   // 留觀客戶狀態(1 byte)
		
		byte[] packet = new byte[110]; 		// 封包
		
		Arrays.fill(packet, (byte)32); 		// 將packet 全部填滿空白(0x20)
		packet[0] = 0x70; 					// 字元 p
		
    	//使用者代碼(40bytes)
    	byte[] obj = loginId.getBytes();
    	System.arraycopy(obj, 0, packet, 1, Math.min(40, obj.length));
    	
    	//留觀客戶 ID(60bytes)
    	obj = UserAgent.getBytes();
    	System.arraycopy(obj, 0, packet, 41, Math.min(60, obj.length));
    	
    	//留觀客戶狀態(1bytes)
    	obj = Status.getBytes();
    	System.arraycopy(obj, 0, packet, 101, Math.min(1, obj.length));

		return sendPacket(packet, 102);
	}
	
	/**
	 * 前導字元 ZZ1
	 * Request confirmation of receipt 要求收件確認
	 */	
	public boolean sendLeadingCodeZZ1(String senderName) {
		byte[] packet = new byte[210]; 		//封包
		Arrays.fill(packet, (byte)32); 		//將packet全部填滿空白(0x20)

		packet[0] = 0x5A; 					//字元 ZZ
		packet[1] = 0x5A; 					//字元 ZZ
		packet[2] = 0x31; 					//字元 1

		try {			
			//檔案傳送識別碼(100bytes)
	       	byte[] obj = fileDownloadId.getBytes();
	    	System.arraycopy(obj, 0, packet, 3, Math.min(100, obj.length));

	    	//寄件者姓名(100bytes)
	    	obj = senderName.getBytes();
	    	System.arraycopy(obj, 0, packet, 103, Math.min(100, obj.length));

			//檔案進度歸０
			loadFileCount = 0;
		    
	    	// loadFileCount was reset to 0 before this send, so progress restarts even when the
	    	// send fails.
	    	return sendPacket(packet, 203);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 前導字元 ZZ3
	 * File transfer 檔案傳送
	 */	
	public boolean sendLeadingCodeZZ3(
			String filename,    //檔案名稱(100bytes)
			long fileLength,    //檔案長度
			long byteOffset,    //開始位置
			int  byteCount,     //長度
			byte[] fileData) {  //資料檔內容
		
		byte[] packet = new byte[8230]; 		//封包
		Arrays.fill(packet, (byte)32); 		//將packet全部填滿空白(0x20)

		// These checks run before anything is stored or sent. A chunk must be 1 to 8000 bytes and
		// no longer than fileData, which keeps the copy at offset 228 inside both arrays. Any
		// failure clears the transfer status through resetLoadFileStatus and sends nothing.
		if (fileLength <= 0 || byteOffset < 0 || byteCount <= 0 ||
				byteCount > 8000 || byteCount > fileData.length) {
			//檔案傳送狀態
			resetLoadFileStatus();
			return false;
		}
		// The status map is written before the packet is built. It therefore describes this chunk
		// even if building or sending then fails.
		loadFileStatus.put("FILE_LENGTH",fileLength);
		loadFileStatus.put("BYTE_OFFSET",byteOffset);
		loadFileStatus.put("BYTE_COUNT",byteCount);

		packet[0] = 0x5A; 					//字元 ZZ
		packet[1] = 0x5A; 					//字元 ZZ
		packet[2] = 0x33; 					//字元 3

		try {
			//檔案傳送識別碼(100bytes)
	       	byte[] obj = fileDownloadId.getBytes();
	    	System.arraycopy(obj, 0, packet, 3, Math.min(100, obj.length));

	    	//檔案名稱(100bytes)
	    	obj = filename.getBytes();
	    	System.arraycopy(obj, 0, packet, 103, Math.min(100, obj.length));

	    	//檔案長度(10bytes)
	        obj = Long.toString(fileLength).getBytes();
	    	System.arraycopy(obj, 0, packet, 203, Math.min(10, obj.length));

	    	//開始位置(10bytes)
	        obj = Long.toString(byteOffset).getBytes();
	    	System.arraycopy(obj, 0, packet, 213, Math.min(10, obj.length));

	    	//長度(5bytes)
	        obj = Integer.toString(byteCount).getBytes();
	    	System.arraycopy(obj, 0, packet, 223, Math.min(5, obj.length));

	    	//資料檔內容(最多 8000bytes)
	    	System.arraycopy(fileData, 0, packet, 228, Math.min(8000, byteCount));
			//檔案進度歸０
			loadFileCount = 0;

			// Only the 228-byte header plus the chunk is passed on; for example, a 500-byte chunk
			// gives 228 + 500 = 728. The rest of the 8230-byte buffer is not passed.
			return sendPacket(packet, 228 + Math.min(8000, byteCount));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}	
	
	/**
	 * 前導字元 ZZ5 傳送客戶錄音檔
	 * 開始位置與長度必須小於檔案長度
	 */
	public boolean sendLeadingCodeZZ5(
			String filePath,	//取得錄音檔的名稱(100)
			long fileSize,		//錄音檔的大小
			long byteOffset,	//開始位置
			int byteCount) {	//長度
		byte[] packet = new byte[230];       							//封包
		Arrays.fill(packet, (byte) 32);                                 //封包全部填空白

		// This rejects a chunk over 8000 bytes, or one that would run past fileSize; for example,
		// offset 9000 plus 2000 bytes on a 10000-byte file. In that case the status is cleared and
		// nothing is sent.
		if (byteCount > 8000 || byteCount + byteOffset > fileSize)
		{
			//檔案傳送狀態
			resetLoadFileStatus();
			return false;
		}

		packet[0] = 0x5A;           //字元 ZZ
		packet[1] = 0x5A;
		packet[2] = 0x35;          //字元 5

		try {	
	       	byte[] obj = fileDownloadId.getBytes();					    //取得檔案傳送識別碼
	    	System.arraycopy(obj, 0, packet, 3, Math.min(100, obj.length));

	    	obj = filePath.getBytes();  			                        //取得錄音檔的名稱
	    	System.arraycopy(obj, 0, packet, 103, Math.min(100, obj.length));
	    	
	        obj = Long.toString(fileSize).getBytes();              		//錄音檔的大小
	    	System.arraycopy(obj, 0, packet, 203, Math.min(10, obj.length));

	        obj = Long.toString(byteOffset).getBytes();  				//開始位置
	    	System.arraycopy(obj, 0, packet, 213, Math.min(10, obj.length));

	        obj = Integer.toString(byteCount).getBytes();              	//長度
	    	System.arraycopy(obj, 0, packet, 223, Math.min(5, obj.length));

			//檔案傳送狀態
			loadFileStatus.put("FILE_LENGTH", fileSize);
			loadFileStatus.put("BYTE_OFFSET", byteOffset);
			loadFileStatus.put("BYTE_COUNT", byteCount);

			//檔案進度歸０
			loadFileCount = 0;

			// Only the 228-byte header is passed on, so this packet carries no file bytes of its
			// own.
			return sendPacket(packet, 228);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 前導字元 ZZ7 Acknowledge of receipt 重傳資訊
	 */	
	private boolean sendLeadingCodeZZ7(String state) {
		// The one-argument form always reports the current session loginId.
		return sendLeadingCodeZZ7(state, loginId);
	}
	
	private boolean sendLeadingCodeZZ7(String state, String myLoginId) {
		byte[] packet = new byte[120]; 	//封包
		Arrays.fill(packet, (byte)32); 	//將packet全部填滿空白(0x20)

		packet[0] = 0x5A;  //字元 ZZ
		packet[1] = 0x5A;  //字元 ZZ
		packet[2] = 0x37;  //字元 7
		
		try {			
			//使用者代號(100bytes)
	    	byte[] obj = myLoginId.getBytes();
	    	// Here the user id field is 100 bytes wide, not the 40 bytes used by the single-letter
	    	// codes.
	    	System.arraycopy(obj, 0, packet, 3, Math.min(100, obj.length));
	    	
	    	//狀態旗標(14bytes)
	    	obj = state.getBytes();
	    	System.arraycopy(obj, 0, packet, 103, Math.min(14, obj.length));

	    	return sendPacket(packet, 117);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
  
	/**
	 * 前導字元 ZZ8
	 * Request retransmission of packet 封包重傳要求
	 */	
	public boolean sendLeadingCodeZZ8(String senderName) {
		byte[] packet = new byte[205]; 		//封包
		Arrays.fill(packet, (byte)32); 		//將packet全部填滿空白(0x20)
		
		packet[0] = 0x5A; 				    //字元 ZZ
		packet[1] = 0x5A;  				    //字元 ZZ
		packet[2] = 0x38;  				    //字元 8
		
		try {			
			//檔案傳送識別碼(100bytes)
	       	byte[] obj = fileDownloadId.getBytes();
	    	System.arraycopy(obj, 0, packet, 3, Math.min(100, obj.length));

	    	//寄件者姓名(100bytes)
	    	obj = senderName.getBytes();
	    	System.arraycopy(obj, 0, packet, 103, Math.min(100, obj.length));

	    	return sendPacket(packet, 203);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 前導字元 ZA
	 * 啟動或取消封包重送機制
	 */
	public boolean sendLeadingCodeZA(String senderName) {
		byte[] packet = new byte[85]; 	//封包
		Arrays.fill(packet, (byte)32); 	//將packet全部填滿空白(0x20)
		
		// Two-letter codes start their fields at offset 2, and the three-letter ZZ codes start
		// theirs at offset 3.
		packet[0] = 0x5A; 	//字元 ZA
		packet[1] = 0x41;

		try {			
			//檔案傳送識別碼(40bytes)
	       	byte[] obj = fileDownloadId.getBytes();
	    	System.arraycopy(obj, 0, packet, 2, Math.min(40, obj.length));

	    	//寄件者姓名(40bytes)
	    	obj = senderName.getBytes();
	    	System.arraycopy(obj, 0, packet, 42, Math.min(40, obj.length));

	    	return sendPacket(packet, 82);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 前導字元 ZC
	 * Place multicast restrictions 限制多點傳送服務功能
	 */	
	@SuppressWarnings("unused")
	private boolean sendLeadingCodeZC(
			String GroupID,        //群組代碼
			String GroupName,      //群組名稱
			String RecipientID,    //收件者ID
			String Cc,             //副本收件者
			String Bcc,            //密件副本
			String Subject,        //主旨 
			String Descriptive){   //說明
		
		// The private overload fills the sender fields from the session's loginId and loginName,
		// while the public one takes them as arguments. In both, a failure reported by extCode
		// closes the socket, so later sends need a new connection.
		boolean result = extCode.sendLeadingCodeZC(outStream, GroupID, loginId, loginName, GroupName, RecipientID,
				Cc, Bcc, fileDownloadId, Subject, Descriptive);
		if (!result) closeSocket();
		return result;
	}
	public boolean sendLeadingCodeZC(
			String GroupID,        //群組代碼
			String SenderID,       //寄件者ID
			String SenderName,     //寄件者名稱
			String GroupName,      //群組名稱
			String RecipientID,    //收件者ID
			String Cc,             //副本收件者
			String Bcc,            //密件副本
			String Subject,        //主旨 
			String Descriptive){   //說明
		
		boolean result = extCode.sendLeadingCodeZC(outStream, GroupID, SenderID, SenderName, GroupName, RecipientID,
				Cc, Bcc, fileDownloadId, Subject, Descriptive);
		if (!result) closeSocket();
		return result;
	}

	/**
	 * 前導字元 ZE
	 * 傳送加密訊息
	 */	
	private boolean sendLeadingCodeZE(  
			String RandomKey,       //加密亂數金鑰
			String GroupID,         //群組代碼
			String GroupName,       //群組名稱
			String RecipientID,     //收件者ID
			String Cc,              //副本收件者
			String Bcc,             //密件副本
			String Subject,         //主旨  
			String Descriptive,     //說明
			String OverwritePolicy){  //目標檔覆寫政策
		
 		boolean result = extCode.sendLeadingCodeZE(outStream, RandomKey, GroupID, loginId, loginName, GroupName,
 										RecipientID, Cc, Bcc, fileDownloadId, Subject, Descriptive, OverwritePolicy);
		if (!result) closeSocket();
		return result;
	}
	public boolean sendLeadingCodeZE(  
			String RandomKey,       //加密亂數金鑰
			String GroupID,         //群組代碼
			String SenderID,        //寄件者ID
			String SenderName,      //寄件者名稱
			String GroupName,       //群組名稱
			String RecipientID,     //收件者ID
			String Cc,              //副本收件者
			String Bcc,             //密件副本
			String Subject,         //主旨  
			String Descriptive,     //說明
			String OverwritePolicy){  //目標檔覆寫政策
		
 		boolean result = extCode.sendLeadingCodeZE(outStream, RandomKey, GroupID, SenderID, SenderName, GroupName,
 										RecipientID, Cc, Bcc, fileDownloadId, Subject, Descriptive, OverwritePolicy);
		if (!result) closeSocket();
		return result;
	}
	
	/** 
	 *  前導字元 ZG 
	 *  Get multicast restrictions information 讀取設定多點傳送服務的資訊 
	 **/ 
	private boolean sendLeadingCodeZG(
			String RecipientID,     //收件者 ID   
			String RandomKey, 		//取樣 key 
			String Relation) { 		//與 loginId 的關係  
		
		// Only ZG upper-cases loginId; ZH passes it as stored.
		boolean result = extCode.sendLeadingCodeZG(outStream, loginId.toUpperCase(), RecipientID, RandomKey, Relation, ""); 
		if (!result) closeSocket(); 
		return result; 
	}
	
	/** 
	 *  前導字元 ZH 
	 *  Transmit remaining fraction of encrypted file 傳送加密訊息的資訊 
	 **/ 
	public boolean sendLeadingCodeZH(
			String RecipientID,     //收件者  
			String RandomKey, 		//亂數 key 
			String Relation) { 		//與 loginId 的關係  
		
		boolean result = extCode.sendLeadingCodeZH(outStream, loginId, RecipientID, RandomKey, Relation, ""); 
		if (!result) closeSocket(); 
		return result; 
		
	}
	
	/** 
	 *  前導字元 ZJ 
	 *  Get server status 重整訊息 
	 **/ 
	public boolean sendLeadingCodeZJ() { 
		// isRenew is set before sending, and it stays true even if the send fails and the socket
		// is closed.
		isRenew = true;   //設定是否重整訊息 
		boolean result = extCode.sendLeadingCodeZJ(outStream, loginId, "", lastTalkDateTime);
		if (!result) closeSocket(); 
		return result; 
	}
	
	/**
	 * 前導字元 ZL
	 * 查詢某段時間發送簡訊的記錄
	 */	
	public boolean sendLeadingCodeZL(
			String State,     // 狀態(1)
			String SMSID,	  //SMSID(40)
			String SearchOct, // 搜尋開始日期時間(20)
			String LastOct) { // 上次搜尋最後一項日期時間(10)
		
		byte[] packet = new byte[80]; 		//封包
		Arrays.fill(packet, (byte)32); 		//將packet全部填滿空白(0x20)

		try {			
			packet[0] = 0x5A;                    //字元 ZL
			packet[1] = 0x4C;

			//狀態
	    	byte[] obj = State.getBytes();
	    	System.arraycopy(obj, 0, packet, 2, Math.min(1, obj.length));
	    	
			//SMSID
	    	obj = SMSID.getBytes();
	    	System.arraycopy(obj, 0, packet, 3, Math.min(40, obj.length));

	    	//搜尋開始日期時間(20bytes)
	    	obj = SearchOct.getBytes();
	    	System.arraycopy(obj, 0, packet, 43, Math.min(20, obj.length));

	    	//上次搜尋最後一項日期時間(10bytes)
	    	obj = LastOct.getBytes();
	    	System.arraycopy(obj, 0, packet, 63, Math.min(10, obj.length));

	    	return sendPacket(packet, 73);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 前導字元 ZM
	 * 查詢訊息
	 */	
	public boolean sendLeadingCodeZM(
			int RowCount,       //取得總筆數  
			int PageNo) {       //頁次         

		byte[] packet = new byte[55]; 		//封包
		Arrays.fill(packet, (byte)32); 		//將packet全部填滿空白(0x20)

		try {			
			packet[0] = 0x5A; 		//字元 ZM
			packet[1] = 0x4D;

			//詢問徵信者識別碼(40bytes)
	    	byte[] obj = queryAppId.getBytes();
	    	System.arraycopy(obj, 0, packet, 2, Math.min(40, obj.length));

			//取得總筆數
	    	obj = Integer.toString(RowCount).getBytes();
	    	// Counts are sent as decimal text cut to 4 bytes; for example, 12345 becomes "1234",
	    	// and -1 is sent as "-1".
	    	System.arraycopy(obj, 0, packet, 42, Math.min(4, obj.length));

	    	//頁次 
	    	obj = Integer.toString(PageNo).getBytes();
	    	System.arraycopy(obj, 0, packet, 46, Math.min(4, obj.length));

			return sendPacket(packet, 50);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
		
	/**
	 * 前導字元 ZO
	 */	
	public boolean sendLeadingCodeZO(
			String AccountType) {  	//(40bytes)
		
		byte[] packet = new byte[85]; 	//封包
		Arrays.fill(packet, (byte)32); 	//將packet全部填滿空白(0x20)

		packet[0] = 0x5A;               //字元 ZO
		packet[1] = 0x4F; 

		//詢問徵信者識別碼(40bytes)
    	byte[] obj = queryAppId.getBytes();
    	System.arraycopy(obj, 0, packet, 2, Math.min(40, obj.length));

		//(40bytes)
    	obj = AccountType.getBytes();
    	System.arraycopy(obj, 0, packet, 42, Math.min(40, obj.length));

    	return sendPacket(packet, 82);
	}
	
	/**
	 * 前導字元 ZP
	 */	
	public boolean sendLeadingCodeZP(
			String SenderID,  	//(20bytes)
			String SenderDate, 	//(50bytes)
			String SenderTime, 	//(50bytes)
			String ReceiverID) {//(50bytes)
		
		byte[] packet = new byte[220]; 	//封包
		Arrays.fill(packet, (byte)32); 	//將packet全部填滿空白(0x20)

		packet[0] = 0x5A;               //字元 ZP
		packet[1] = 0x50; 

		//檔案傳送識別碼
    	byte[] obj = fileDownloadId.getBytes();
    	System.arraycopy(obj, 0, packet, 2, Math.min(40, obj.length));

    	obj = SenderID.getBytes();
    	System.arraycopy(obj, 0, packet, 42, Math.min(20, obj.length));

    	obj = SenderDate.getBytes();
    	System.arraycopy(obj, 0, packet, 62, Math.min(50, obj.length));

    	obj = SenderTime.getBytes();
    	System.arraycopy(obj, 0, packet, 112, Math.min(50, obj.length));

    	obj = ReceiverID.getBytes();
    	System.arraycopy(obj, 0, packet, 162, Math.min(50, obj.length));

    	// The sent length is 2 + 40 + 20 + 50 + 50 + 50 = 212 bytes.
    	return sendPacket(packet, 212);
	}
}

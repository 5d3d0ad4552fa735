/*
 * Static SQLite helpers for a messaging store: they read and write messages (TALK), contacts and
 * groups (FRIEND), group memberships (MEMBER), INFO rows, images, broadcast lists and content,
 * per-target group queues, emoticon kinds and file mappings, each method getting its database from
 * NKGonLineDB.getInstance. IDs are mostly compared through UPPER(...) against an uppercased
 * argument, so lookups ignore case even though some inserts keep the caller's casing. Storing a
 * message through dbInsertTalk also refreshes the FRIEND row's last-message summary through
 * dbUpdateLastTalk, or the INFO row for the 'ORACLE' ID. List queries fill caller-supplied
 * ArrayLists, usually clearing them first, and keep any parallel Bitmap list index-aligned with
 * the data list. Timestamps are 14-digit yyyyMMddHHmmss strings, so string comparison and ORDER BY
 * follow time order, and most failures are caught and returned as -1, 0, false, null or a partly
 * filled list.
 */
package com.alrira.nkglink.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alrira.nkglink.R;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Only static methods and no fields, so no state is held between calls except what is in the
 * database itself.
 */
public class NKGonLineDBUtl 
{
	//=============
	//   訊息介面
	//=============	

	// 新增對話訊息
	public static long dbInsertTalk(Context context, String myId, String toEmail, String mSayToId, String emailName, 
			int emailGroup, String currentDate, String currentServerDate, boolean isSelf, String talkType, String talk)
	{	
		// Delegates with receive and read counts both 0, so a new row starts with no receipts or
		// reads recorded.
		return dbInsertTalk(context, myId, toEmail, mSayToId, emailName, emailGroup, currentDate, currentServerDate, isSelf, talkType, talk, 0,0);
	}
	
	// 新增對話訊息 (含接收數與已讀數)
	public static long dbInsertTalk(Context context, String myId, String toEmail, String mSayToId, String emailName, 
			int emailGroup, String currentDate, String currentServerDate, boolean isSelf, String talkType, String talk, 
			int receiveCount, int readCount)
	{		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase db = helper.getWritableDatabase();

		try
		{			
			// ID, TYPE and SAY_ID are stored uppercased, while NAME, TALK and both dates are
			// stored as given; SEND always starts as 'N', and dbUpdateTalkSend later sets it to
			// 'Y'.
			ContentValues values = new ContentValues();	
			values.put("ID", myId.toUpperCase());
			values.put("NAME", emailName);						
			values.put("IS_GROUP", emailGroup);
			values.put("DATE_TIME", currentDate);
			values.put("TYPE", talkType.toUpperCase());
			values.put("TALK", talk);
			values.put("SAY_ID", mSayToId.toUpperCase());
			values.put("SEND", "N");
			values.put("SERVER_DATE_TIME", currentServerDate);
			
			// SELF holds the text 'Y' or 'N', not a number.
			if (isSelf) values.put("SELF", "Y");
			else values.put("SELF", "N");
			
			values.put("RECEIVE_COUNT", receiveCount);
			values.put("READ_COUNT", readCount);
			
			// insert returns the new row ID or -1. This value is what the method returns, even if
			// the summary update below changes nothing.
			long flag = db.insert("TALK", null, values);
			
			// The side effect depends on myId. For most IDs the FRIEND summary row is refreshed,
			// except for PORTRAIT messages, which never change the visible last message. For the
			// 'ORACLE' ID the INFO table is written instead, keyed by myId and using toEmail as
			// its NAME. The side call's result is ignored.
			if (!myId.equalsIgnoreCase("ORACLE")) {
				
				if (!talkType.equalsIgnoreCase("PORTRAIT")) {
					dbUpdateLastTalk(context, myId, toEmail, emailName, emailGroup, currentServerDate, talkType, talk);
				}				
			}
			else {
				// dbInsertInfo updates instead of inserting when the (ID, NAME) pair already
				// exists, and only if the new date is not older than the stored one.
				dbInsertInfo(context, myId, toEmail, currentServerDate, talk);
			}
			
			return flag;
		}
		catch (Exception e) 
		{
			// Any exception, such as a null myId, talkType or mSayToId reaching toUpperCase, ends
			// here and gives -1.
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbInsertTalk error=" + e.getMessage());
			return -1;
		}
	}
	
	// 判斷對話是否存在 
	public static boolean dbExistTalk(Context context, String toEmail, String sayToId, String sendTime, String currentName)
	{
		// Duplicate check on four columns: ID and SAY_ID are compared ignoring case, while
		// DATE_TIME and NAME must match exactly. A caller can run it before dbInsertTalk to skip a
		// message that is already stored.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = dbFriend.query("TALK", new String[] { "ID" },
				"UPPER(ID)=? AND UPPER(SAY_ID)=? AND DATE_TIME=? AND NAME=?", 
				new String[] {toEmail.toUpperCase(), sayToId.toUpperCase(), sendTime, currentName}, null, null, null);
		
		if (cursor == null) return false;
		
		boolean isExist = false;
		
		try 
		{	  
	        // Only the row count is used; no column value is read.
	        if (cursor.getCount() <= 0) isExist = false;	      
	        else isExist = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbExistTalk error=" + e.getMessage());
		}
		
		// Reached on every path after the null check, including after a caught exception, so the
		// cursor is always closed here.
		cursor.close();
		
		return isExist;
	}
	
	// 更新最後一次對話的訊息 
	public static boolean dbUpdateLastTalk(Context context, String myId, String toEmail, String emailName, int isGroup,
			String currentDate, String talkType, String talk)
	{	
		// Without a date there is nothing to order against, so nothing is written and false is
		// returned.
		if (currentDate == null) return false;
		
		// 先判斷是否存在再決定是 Insert 或 Update
		HashMap<String, String> mData = new HashMap<String, String>();
		
		// mData is filled only when a FRIEND row exists for myId. Its DATE_TIME then decides
		// whether this message is newer than the summary already shown.
		if (dbQueryFriend(context, myId, mData)) {
			
			String dbDate = mData.get("DATE_TIME");
			
			// Dates are 14-digit strings, so string order is time order. A stored date later than
			// currentDate means a newer summary is already in place, and true is returned without
			// writing. An equal date still goes on to update.
			if (dbDate != null && dbDate.compareToIgnoreCase(currentDate) > 0) return true;
		}
		else 
		{
			// A missing row is created only for a one-to-one contact (isGroup 0) with non-blank
			// IDs. Group rows are never created here, and false is returned for them.
			if (myId.trim().length() == 0 || toEmail.trim().length() == 0 || isGroup != 0) return false;
			else {
				// The new row gets toEmail as its NAME and the raw talk text, not the per-type
				// summary built below, and dbInsertFriend gives it the default person icon. The
				// method returns straight after, so the update below is skipped.
				if (dbInsertFriend(context, myId, toEmail, isGroup, currentDate, talk) >= 0) return true;
				else return false;
			}
		}
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;

		try
		{		
			ContentValues values = new ContentValues();
			values.put("DATE_TIME", currentDate);					
			values.put("TALK_NAME", emailName);
			// IS_READ goes back to 0, so the row counts as unread in dbQueryAllIsRead until
			// dbUpdateFriendIsRead sets it to 1.
			values.put("IS_READ", 0);
			
			// This runs after TALK_NAME was put, so TALK_NAME keeps the empty string while the
			// summary text below uses the substitute name.
			if (emailName.length() == 0) emailName = "你";
			
			// Media types get a "<name> <localized phrase>" summary instead of their stored
			// content. For example, talkType "photo" with an empty emailName yields the substitute
			// name, a space, then the send_a_photo string. TEXT and any other type store talk
			// unchanged.
			if (talkType.equalsIgnoreCase("PHOTO")) {
				values.put("TALK", emailName + " " + context.getResources().getString(R.string.send_a_photo));
			}
			else if (talkType.equalsIgnoreCase("ILL")) {
				values.put("TALK", emailName + " " + context.getResources().getString(R.string.send_a_ill));
			}
			else if (talkType.equalsIgnoreCase("SOUND")) {
				values.put("TALK", emailName + " " + context.getResources().getString(R.string.send_a_voice));
			}
			else if (talkType.equalsIgnoreCase("FILE")) {
				values.put("TALK", emailName + " " + context.getResources().getString(R.string.send_a_file));
			}
			else values.put("TALK", talk);
			
			// The ID is matched ignoring case. flag is the number of rows changed, so if the row
			// vanished after the lookup, the result is 0 and false.
			flag = dbFriend.update("FRIEND", values, "UPPER(ID)=?", new String[] {myId.toUpperCase()});
			
		} catch (Exception e)
		{
			// A failure leaves flag at -1, which the check below turns into false.
			e.printStackTrace();
		}

		if (flag > 0) return true;
		else return false;
	}
	
	// 新增通訊錄 (預設大頭貼)
	public static long dbInsertFriend(Context context, String userId, String name, int isGroup, String currentDate, String talk)
	{
		// Refuses an existing ID, so -1 means either "already there" or a failed insert; the
		// caller can't tell which from the value.
		if (dbExistFriend(context, userId)) return -1;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase db = helper.getWritableDatabase();
		
		try
		{
			// ic_action_person
			Resources res = context.getResources();
			// Looks up the drawable by name at run time and PNG-encodes it into the PHOTO blob, so
			// a new contact always has a picture for the list queries.
			final String pathPerson = context.getPackageName() + ":drawable/ic_action_person";
			Bitmap bitmapPerson = BitmapFactory.decodeResource(res, res.getIdentifier(pathPerson, null, null));
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The quality argument is ignored for PNG, which is lossless.
			bitmapPerson.compress(Bitmap.CompressFormat.PNG, 100, bos);
			
			ContentValues values = new ContentValues();
			// Unlike dbInsertTalk, ID keeps the caller's casing here. Lookups elsewhere still find
			// it because they compare UPPER(ID).
			values.put("ID", userId);
			values.put("NAME", name);
			values.put("IS_GROUP", isGroup);
			values.put("DATE_TIME", currentDate);
			values.put("TALK", talk);
			values.put("TALK_NAME", "");
			values.put("PHOTO", bos.toByteArray());
			
			// 指定帳號預設置頂
			if (userId.equalsIgnoreCase("BRIDGE@ALRIRA.COM.PH20170212095310")) values.put("STICKY", 1);
			
			long flag = db.insert("FRIEND", null, values);
			
			// Closing a ByteArrayOutputStream has no effect on the byte array already handed to
			// ContentValues.
			bos.close();
			
			return flag;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbInsertFriend error");
			return -1;
		}
	}
	
	// 新增通訊錄 (指定大頭貼)
	public static long dbInsertFriend(Context context, String userId, String name, int isGroup, byte[] photoBlob)
	{
		// Unlike the other overload, there is no existence check here, so the caller decides
		// whether the ID is new. Failures return -1.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase db = helper.getWritableDatabase();
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("ID", userId);
			values.put("NAME", name);
			values.put("IS_GROUP", isGroup);
			values.put("TALK", "");
			values.put("TALK_NAME", "");
			
			// 指定帳號預設置頂
			if (userId.equalsIgnoreCase("BRIDGE@ALRIRA.COM.PH20170212095310")) values.put("STICKY", 1);
			
			// Groups get the current local time as DATE_TIME, so they pass the empty-date skip in
			// dbQueryAllChats and show up at once. Contacts get no DATE_TIME here and stay off
			// that list until a message gives them one.
			if (isGroup != 0) values.put("DATE_TIME", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			
			// A null photo leaves PHOTO unset, and the list queries then fall back to the person
			// or group icon.
			if (photoBlob != null) values.put("PHOTO", photoBlob);
			
			return db.insert("FRIEND", null, values);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return -1;
		}
	}
	
	// 刪除通訊錄
	public static long dbDeleteFriend(Context context, String userId)
	{
		// Removes only the FRIEND row; TALK, MEMBER and IMAGE rows for the ID stay. Returns the
		// number of rows deleted, or 0 on error.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		try
		{
			return dbFriend.delete("FRIEND", "UPPER(ID)=?", new String[] {userId.toUpperCase()});
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return 0;
		}
	}
	
	// 新增群組
	public static long dbInsertGroup(Context context, int isGroup, String groupId, String gpName, String admin, 
			String groupDate, String other)
	{
		// Same duplicate rule as dbInsertFriend: any existing FRIEND row with this ID, contact or
		// group, gives -1.
		if (dbExistFriend(context, groupId)) return -1;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase db = helper.getWritableDatabase();
		
		try
		{
			// ic_action_group
			Resources res = context.getResources();
			final String pathGroup = context.getPackageName() + ":drawable/ic_action_group";
			Bitmap bitmapGroup = BitmapFactory.decodeResource(res, res.getIdentifier(pathGroup, null, null));
			
			// ic_launcher
			final String pathLauncher = context.getPackageName() + ":drawable/ic_launcher";
			// Both icons are decoded on every call, though only one of them is stored.
			Bitmap bitmapLauncher = BitmapFactory.decodeResource(res, res.getIdentifier(pathLauncher, null, null));
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			// Kind 3 rows store the launcher icon as PHOTO; all other kinds store the group icon.
			if (isGroup == 3) bitmapLauncher.compress(Bitmap.CompressFormat.PNG, 100, bos);
			else bitmapGroup.compress(Bitmap.CompressFormat.PNG, 100, bos);
			
			ContentValues values = new ContentValues();
			values.put("ID", groupId);
			values.put("NAME", gpName);
			values.put("IS_GROUP", isGroup);
			values.put("GROUP_DATE", groupDate);
			values.put("GROUP_ADMIN", admin);
			values.put("OTHER", other);
			values.put("TALK", "");
			values.put("TALK_NAME", "");
			values.put("PHOTO", bos.toByteArray());
			
			// Only kind 1 gets DATE_TIME at creation. For other kinds no DATE_TIME is written
			// here, and dbQueryAllChats skips rows whose DATE_TIME is null or empty.
			if (isGroup == 1) values.put("DATE_TIME", groupDate);
			
			long flag = db.insert("FRIEND", null, values);
			
			bos.close();
			
			return flag;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbInsertGroup error");
			return -1;
		}
	}
	
	// 新增群組成員 (已存在則更新確認狀態)
	public static long dbInsertGroupMember(Context context, String groupId, String emailId, int confirm)
	{
		// An existing (GROUP_ID, EMAIL_ID) pair only has its IS_CONFIRM updated, and -1 is
		// returned in that case too, so -1 does not mean failure alone.
		if (dbExistMember(context, groupId, emailId)) {
			dbUpdateMemberConfirm(context, groupId, emailId, confirm);
			return -1;
		}
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase db = helper.getWritableDatabase();
		
		try
		{
			// This overload sets neither FRIEND_TYPE nor NAME. dbRefreshGroupMemberType later
			// types members whose FRIEND_TYPE reads as 0 or 4.
			ContentValues values = new ContentValues();
			values.put("GROUP_ID", groupId);
			values.put("EMAIL_ID", emailId);
			values.put("IS_CONFIRM", confirm);
			
			return db.insert("MEMBER", null, values);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return -1;
		}
	}
	
	// 新增群組成員並設定成員類型 (已存在則更新確認狀態與類型)
	public static long dbInsertGroupMember(Context context, String groupId, String emailId, String name, int confirm)
	{
		// FRIEND_TYPE rule: the group's GROUP_ADMIN gets 1, and any other member gets 3 if it has
		// its own FRIEND row, otherwise 4. Existing members are retyped with this rule and return
		// -1; new members are inserted with it.
		HashMap<String, String> mData = new HashMap<String, String>();
		
		try
		{
			if (dbExistMember(context, groupId, emailId)) {
				
				dbUpdateMemberConfirm(context, groupId, emailId, confirm);
				
				// A type is assigned only when the group itself has a FRIEND row, because
				// GROUP_ADMIN is read from there.
				if (dbQueryFriend(context, groupId, mData)) {
					
					if (dbExistFriend(context, emailId)) {
						if (mData.get("GROUP_ADMIN").equalsIgnoreCase(emailId)) dbUpdateMemberType(context, groupId, emailId, 1);
						else dbUpdateMemberType(context, groupId, emailId, 3);
					}
					else {
						if (mData.get("GROUP_ADMIN").equalsIgnoreCase(emailId)) dbUpdateMemberType(context, groupId, emailId, 1);
						else dbUpdateMemberType(context, groupId, emailId, 4);
					}
				}
				
				// As in the other overload, -1 here means "already a member, updated".
				return -1;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase db = helper.getWritableDatabase();
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("GROUP_ID", groupId);
			values.put("EMAIL_ID", emailId);
			values.put("IS_CONFIRM", confirm);
			
			// Cleared so that a failed lookup can't leave GROUP_ADMIN from the earlier attempt in
			// place.
			mData.clear();
			
			if (dbQueryFriend(context, groupId, mData)) {
				
				if (dbExistFriend(context, emailId)) {
					if (mData.get("GROUP_ADMIN").equalsIgnoreCase(emailId)) values.put("FRIEND_TYPE", 1);
					else values.put("FRIEND_TYPE", 3);
				}
				else {
					// The admin check comes before anything else, so the admin is type 1 whether
					// or not it is a contact.
					if (mData.get("GROUP_ADMIN").equalsIgnoreCase(emailId)) values.put("FRIEND_TYPE", 1);
					else values.put("FRIEND_TYPE", 4);
					
					// 非好友需保留成員名稱
					values.put("NAME", name);
				}
			}
			
			// When the group has no FRIEND row, the row goes in with only GROUP_ID, EMAIL_ID and
			// IS_CONFIRM.
			return db.insert("MEMBER", null, values);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", e.getMessage());
			return -1;
		}
	}
	
	// 驗證通訊錄是否存在  
	public static boolean dbExistFriend(Context context, String userId)
	{
		// Case-insensitive ID match against FRIEND, used as the guard by many FRIEND update
		// methods, which return false when it fails. The query runs outside the try, so an
		// exception from it reaches the caller.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = dbFriend.query("FRIEND", new String[] { "ID" },
				"UPPER(ID)=?", new String[] {userId.toUpperCase()}, null, null, null);
		
		if (cursor == null) return false;
		
		boolean isExist = false;
		
		try 
		{	  
	        if (cursor.getCount() <= 0) isExist = false;	      
	        else isExist = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbExistFriend error : " + e.getMessage());
		}
		
		cursor.close();
		
		return isExist;
	}
	
	// 取得所有對話訊息 
	public static void dbQueryAllChats(Context context, String myId, ArrayList<HashMap<String, String>> chatList, ArrayList<Bitmap> iconList)
	{
		// All three output holders must be non-null; otherwise the call returns and leaves
		// everything unchanged.
		if (myId == null) return;
		if (chatList == null) return;
		if (iconList == null) return;
		
		// Both lists are cleared before the query, so after a failure the caller holds only the
		// rows read so far.
		chatList.clear();
		iconList.clear();
		
		// ic_action_person
		Resources res = context.getResources();
		final String pathPerson = context.getPackageName() + ":drawable/ic_action_person";
		// The three fallback icons are decoded once per call, and the same Bitmap object is added
		// for every row that uses it.
		Bitmap bitmapPerson = BitmapFactory.decodeResource(res, res.getIdentifier(pathPerson, null, null));
		
		// ic_action_group
		final String pathGroup = context.getPackageName() + ":drawable/ic_action_group";
		Bitmap bitmapGroup = BitmapFactory.decodeResource(res, res.getIdentifier(pathGroup, null, null));
		
		// 廣播
		final String pathBroadcast = context.getPackageName() + ":drawable/ic_action_volume_on";
		Bitmap bitmapBroadcast = BitmapFactory.decodeResource(res, res.getIdentifier(pathBroadcast, null, null));
		
		// Today's entries show "a hh:mm", an am/pm marker and 12-hour time; older ones show
		// "yyyy/MM/dd". compareFormat and fullFormat serve only for comparing and parsing. All
		// four use the default locale and time zone.
		SimpleDateFormat timeFormat = new SimpleDateFormat("a hh:mm");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");		
		SimpleDateFormat compareFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat fullFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date gmtTime = new Date();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
	
		String[] COL_FRI = new String[] {"ID","NAME","IS_GROUP","DATE_TIME","TALK","IS_READ","TALK_NAME","PHOTO","GROUP_DATE","STICKY"};
		
		// 排除 ORACLE
		String mWhere = "(TALK != ? OR IS_GROUP != 0) AND IS_GROUP != 8 AND UPPER(ID) != ? AND ID != 'ORACLE'";		
		
		// Rows kept: contacts (IS_GROUP 0) only when TALK is not empty, and every group kind
		// except 8. The caller's own ID and 'ORACLE' are dropped. The first ? is bound to "" for
		// the TALK test. Sticky rows come first, then the newest DATE_TIME.
		Cursor cursor = dbFriend.query("FRIEND", COL_FRI, mWhere, new String[] {"", myId.toUpperCase()}, 
				null, null, "STICKY DESC,DATE_TIME DESC");
		
		if (cursor == null) return;

		try
		{
			// The server GMT setting is read once per call. Each stored date goes through
			// Utl.GMT2GMT with it, and the result must be a 14-digit yyyyMMddHHmmss string,
			// because it is parsed with fullFormat and cut at eight characters below.
			String GMT = PreferenceForLink.getServerGMT(context);
			
			while (cursor.moveToNext())
			{
				final int col_date = 3;
				
				String serverDate = cursor.getString(col_date);		
				
				// Rows without a date are left out of both lists, which keeps chatList and
				// iconList the same length.
				if (serverDate == null || serverDate.length() == 0) continue;
				
				String currentDate = Utl.GMT2GMT(serverDate, GMT);
				// A parse failure throws to the outer catch and ends the whole loop.
				// dbQueryAllInfo differs: it skips just the bad row.
				gmtTime = fullFormat.parse(currentDate);
				
				// The ID value is copied under both the ID and EMAIL keys.
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("ID", cursor.getString(0));
				mData.put("EMAIL", cursor.getString(0));
				mData.put("NAME", cursor.getString(1));
				mData.put("IS_GROUP", Integer.toString(cursor.getInt(2)));
				mData.put("TALK", cursor.getString(4));
				mData.put("IS_READ", Integer.toString(cursor.getInt(5)));
				mData.put("TALK_NAME", cursor.getString(6));
				mData.put("GROUP_DATE", cursor.getString(8));
				mData.put("STICKY", Integer.toString(cursor.getInt(9)));
				
				// Today's local yyyyMMdd is compared with the first eight characters of the
				// converted date. A match shows only the time; otherwise only the date is shown.
				if (compareFormat.format(new Date()).compareTo(currentDate.substring(0,8)) == 0) {					
					mData.put("DATE_TIME", timeFormat.format(gmtTime));
				}
				else {
					mData.put("DATE_TIME", dateFormat.format(gmtTime));
				}
				
				chatList.add(mData);
				
				// 相片
				byte[] photo_blob = cursor.getBlob(7);
				
				// The '廣播' row always gets the broadcast icon, even if it has a stored PHOTO.
				if (cursor.getString(0).equals("廣播")) {
					iconList.add(bitmapBroadcast);
				}
				else if (photo_blob == null || photo_blob.length == 0)
				{
					// IS_GROUP is turned into text and compared with "0": 0 gives the person icon,
					// and any other value the group icon.
					if (Integer.toString(cursor.getInt(2)).compareTo("0") == 0) iconList.add(bitmapPerson);
					else iconList.add(bitmapGroup);
				}
				else 
				{
					// decodeByteArray returns null for bytes it can't decode, and that null is
					// added as it is, keeping the list aligned.
					Bitmap bitmapPhoto = BitmapFactory.decodeByteArray(photo_blob, 0, photo_blob.length);
					iconList.add(bitmapPhoto);
				}			
			}	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbQueryAllChats error:" + e.getMessage());
		}

		// Runs after the loop whether the loop finished or was cut short by an exception.
		cursor.close();
	}
	
	// 取得所有對話訊息 (模糊搜尋)		
	public static void dbQueryAllChats(Context context, String myId, ArrayList<HashMap<String, String>> chatList, ArrayList<Bitmap> iconList,
			String search)
	{
		// Same output contract as the other overload, plus a case-insensitive substring filter on
		// ID or NAME. The '廣播' row is excluded here.
		if (myId == null) return;
		if (chatList == null) return;
		if (iconList == null) return;
		
		chatList.clear();
		iconList.clear();
		
		// ic_action_person
		Resources res = context.getResources();
		final String pathPerson = context.getPackageName() + ":drawable/ic_action_person";
		Bitmap bitmapPerson = BitmapFactory.decodeResource(res, res.getIdentifier(pathPerson, null, null));
		
		// ic_action_group
		final String pathGroup = context.getPackageName() + ":drawable/ic_action_group";
		Bitmap bitmapGroup = BitmapFactory.decodeResource(res, res.getIdentifier(pathGroup, null, null));
		
		// 廣播
		final String pathBroadcast = context.getPackageName() + ":drawable/ic_action_volume_on";
		BitmapFactory.decodeResource(res, res.getIdentifier(pathBroadcast, null, null));
		
		SimpleDateFormat timeFormat = new SimpleDateFormat("a hh:mm");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");		
		SimpleDateFormat compareFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat fullFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date gmtTime = new Date();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		// LENGTH(TALK)>0 plays the role of TALK != '' in the other overload. Sticky rows still
		// come first, then the newest DATE_TIME.
		String mSQL = "SELECT ID,NAME,IS_GROUP,DATE_TIME,TALK,IS_READ,TALK_NAME,PHOTO,STICKY FROM FRIEND " +  
				"WHERE (LENGTH(TALK)>0 OR IS_GROUP != 0) AND IS_GROUP != 8 AND ID != '廣播' AND ID != 'ORACLE' AND UPPER(ID) != ?" + 
				" AND (UPPER(ID) LIKE ? OR UPPER(NAME) LIKE ?) ORDER BY STICKY DESC,DATE_TIME DESC";
		
		// search is wrapped in % on both sides, so "ab" matches any ID or NAME that contains AB
		// after uppercasing. A % or _ inside search acts as a LIKE wildcard. search must not be
		// null.
		String like = "%" + search.toUpperCase() + "%";
		
		// The binding order must follow the three ? in mSQL: own ID first, then the pattern twice.
		Cursor cursor = dbFriend.rawQuery(mSQL, new String[] {myId.toUpperCase(), like, like});
		
		if (cursor == null) return;

		try
		{
			while (cursor.moveToNext())
			{
				final int col_date = 3;
				
				// Here the stored DATE_TIME is parsed as it is, without the Utl.GMT2GMT step the
				// other overload applies.
				String currentDate = cursor.getString(col_date);		
				
				if (currentDate == null || currentDate.length() == 0) continue;
				
				gmtTime = fullFormat.parse(currentDate);
				
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("ID", cursor.getString(0));
				mData.put("EMAIL", cursor.getString(0));
				mData.put("NAME", cursor.getString(1));
				mData.put("IS_GROUP", Integer.toString(cursor.getInt(2)));
				mData.put("TALK", cursor.getString(4));
				mData.put("IS_READ", Integer.toString(cursor.getInt(5)));
				mData.put("TALK_NAME", cursor.getString(6));
				// STICKY is at index 8 in this column list, not 9 as in the other overload,
				// because GROUP_DATE isn't selected.
				mData.put("STICKY", Integer.toString(cursor.getInt(8)));
				
				if (compareFormat.format(new Date()).compareTo(currentDate.substring(0,8)) == 0) {					
					mData.put("DATE_TIME", timeFormat.format(gmtTime));
				}
				else {
					mData.put("DATE_TIME", dateFormat.format(gmtTime));
				}
				
				chatList.add(mData);
				
				// 相片
				byte[] photo_blob = cursor.getBlob(7);
				
				// There is no broadcast branch here, since the SQL already excludes that row.
				if (photo_blob == null || photo_blob.length == 0)
				{
					if (Integer.toString(cursor.getInt(2)).compareTo("0") == 0) iconList.add(bitmapPerson);
					else iconList.add(bitmapGroup);
				}
				else 
				{
					Bitmap bitmapPhoto = BitmapFactory.decodeByteArray(photo_blob, 0, photo_blob.length);
					iconList.add(bitmapPhoto);
				}			
			}	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbQueryAllChats error:" + e.getMessage());
		}

		cursor.close();
	}
	
	//===============
	//   通訊錄介面
	//===============
	
	// 取得所有通訊錄(不含廣播)
	public static void dbQueryAllFriends(Context context, ArrayList<HashMap<String, String>> nameList, 
			ArrayList<Bitmap> photoList, boolean addGroup, String myId)
	{
		// Only nameList is required; a null photoList just skips building icons.
		if (nameList == null) return;
		
		nameList.clear();
		if (photoList != null) photoList.clear();
		
		// ic_action_person
		Resources res = context.getResources();
		final String pathPerson = context.getPackageName() + ":drawable/ic_action_person";
		Bitmap bitmapPerson = BitmapFactory.decodeResource(res, res.getIdentifier(pathPerson, null, null));
		
		// ic_action_group
		final String pathGroup = context.getPackageName() + ":drawable/ic_action_group";
		Bitmap bitmapGroup = BitmapFactory.decodeResource(res, res.getIdentifier(pathGroup, null, null));
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor;
		
		// addGroup true keeps every IS_GROUP kind; false keeps contacts only (IS_GROUP=0). Both
		// branches drop empty IDs (the first ? is bound to ""), own ID, 'ORACLE' and '廣播', and
		// sort by NAME.
		if (addGroup) {
			String[] FRIEND_COL_NAME = new String[] {"ID", "NAME", "IS_GROUP", "DATE_TIME", "TALK", "PHOTO", "GROUP_DATE", "LAST_KEYIN"};
			cursor = dbFriend.query("FRIEND", FRIEND_COL_NAME, "UPPER(ID) != ? AND UPPER(ID) != ? AND UPPER(ID) != 'ORACLE' AND ID != '廣播'",
					new String[] {"", myId.toUpperCase()}, null, null, "NAME ASC");
		}
		else {
			String[] FRIEND_COL_NAME = new String[] {"ID", "NAME", "IS_GROUP", "DATE_TIME", "TALK", "PHOTO", "GROUP_DATE", "LAST_KEYIN"};
			cursor = dbFriend.query("FRIEND", FRIEND_COL_NAME, "UPPER(ID) != ? AND UPPER(ID) != ? AND UPPER(ID) != 'ORACLE' AND ID != '廣播' AND IS_GROUP=0", 
					new String[] {"", myId.toUpperCase()}, null, null, "NAME ASC");
		}
		
		if (cursor == null) return;
		
		try
		{
			while (cursor.moveToNext())
			{		
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("ID", cursor.getString(0));
				mData.put("EMAIL", cursor.getString(0));
				mData.put("NAME", cursor.getString(1));
				mData.put("IS_GROUP", Integer.toString(cursor.getInt(2)));
				mData.put("GROUP_DATE", cursor.getString(6));
				// DATE_TIME and TALK are selected but not copied into the map.
				mData.put("LAST_KEYIN", cursor.getString(7));
				
				nameList.add(mData);
				
				// When photoList is given it grows in step with nameList, so index i in both lists
				// refers to the same row.
				if (photoList != null) 
				{
					final int col_photo = 5;
					
					// 相片
					byte[] photo_blob = cursor.getBlob(col_photo);
					
					if (photo_blob == null || photo_blob.length == 0)
					{
						if (Integer.toString(cursor.getInt(2)).compareTo("0") == 0) photoList.add(bitmapPerson);
						else photoList.add(bitmapGroup);
					}
					else 
					{
						Bitmap bitmapPhoto = BitmapFactory.decodeByteArray(photo_blob, 0, photo_blob.length);
						photoList.add(bitmapPhoto);
					}
				}
			}	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		cursor.close();
	}
	
	// 取得所有通訊錄 (依群組別)
	public static void dbQueryAllFriendsByGroup(Context context, ArrayList<HashMap<String, String>> nameList, 
			ArrayList<Bitmap> photoList, int qryGroup, boolean clearFlag)
	{
		// clearFlag false appends. A caller can call once per IS_GROUP value to build one combined
		// list in that order.
		if (nameList == null) return;
		
		if (clearFlag)
		{
			nameList.clear();
			if (photoList != null) photoList.clear();
		}
		
		// ic_action_person
		Resources res = context.getResources();
		final String pathPerson = context.getPackageName() + ":drawable/ic_action_person";
		Bitmap bitmapPerson = BitmapFactory.decodeResource(res, res.getIdentifier(pathPerson, null, null));
		
		// ic_action_group
		final String pathGroup = context.getPackageName() + ":drawable/ic_action_group";
		Bitmap bitmapGroup = BitmapFactory.decodeResource(res, res.getIdentifier(pathGroup, null, null));
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor;
		
		// For qryGroup 0 the caller's own ID, read from PreferenceForLink, is excluded; other
		// kinds don't filter on it.
		if (qryGroup == 0) {
			// 個人資料，排除自己與 ORACLE
			HashMap<String, String> mData = new HashMap<String, String>();
			PreferenceForLink.getSelfIdName(context, mData);
			// getSelfIdName must supply an "ID" entry, or toUpperCase throws outside any try and
			// reaches the caller.
			final String myId = mData.get("ID").toUpperCase();
			
			String[] FRIEND_COL_NAME = new String[] {"ID", "NAME", "IS_GROUP", "DATE_TIME", "TALK", "PHOTO", "GROUP_DATE", "LAST_KEYIN", "STICKY"};
			// Sticky rows come first, then rows ordered by NAME. The first ? is bound to "", which
			// drops rows with an empty ID.
			cursor = dbFriend.query("FRIEND", FRIEND_COL_NAME, "UPPER(ID) != ? AND UPPER(ID) != 'ORACLE' AND ID != '廣播' AND IS_GROUP=? AND UPPER(ID) != ?", 
					new String[] {"", Integer.toString(qryGroup), myId},
					null, null, "STICKY DESC,NAME ASC");
		}
		else {						
			String[] FRIEND_COL_NAME = new String[] {"ID", "NAME", "IS_GROUP", "DATE_TIME", "TALK", "PHOTO", "GROUP_DATE", "LAST_KEYIN", "STICKY"};
			cursor = dbFriend.query("FRIEND", FRIEND_COL_NAME, "UPPER(ID) != ? AND UPPER(ID) != 'ORACLE' AND ID != '廣播' AND IS_GROUP=?", new String[] {"", Integer.toString(qryGroup)}, null, null, "STICKY DESC,NAME ASC");
		}
		
		if (cursor == null) return;
		
		try
		{
			while (cursor.moveToNext())
			{		
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("ID", cursor.getString(0));
				mData.put("EMAIL", cursor.getString(0));
				mData.put("NAME", cursor.getString(1));
				mData.put("IS_GROUP", Integer.toString(cursor.getInt(2)));
				mData.put("GROUP_DATE", cursor.getString(6));
				mData.put("LAST_KEYIN", cursor.getString(7));
				mData.put("STICKY", Integer.toString(cursor.getInt(8)));
				// Every map from this method carries LAYOUT_TYPE "1".
				mData.put("LAYOUT_TYPE", "1");
				
				nameList.add(mData);
				
				if (photoList != null) 
				{
					final int col_photo = 5;
					
					// 相片
					byte[] photo_blob = cursor.getBlob(col_photo);
					
					if (photo_blob == null || photo_blob.length == 0)
					{
						if (Integer.toString(cursor.getInt(2)).compareTo("0") == 0) photoList.add(bitmapPerson);
						else photoList.add(bitmapGroup);
					}
					else 
					{
						Bitmap bitmapPhoto = BitmapFactory.decodeByteArray(photo_blob, 0, photo_blob.length);
						photoList.add(bitmapPhoto);
					}
				}
			}	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		cursor.close();
	}
	
	// 取得所有通訊錄 (依群組別)	(模糊搜尋)
	public static void dbQueryAllFriendsByGroup(Context context, ArrayList<HashMap<String, String>> nameList, 
			ArrayList<Bitmap> photoList, int qryGroup, boolean clearFlag, String search)
	{
		if (nameList == null) return;
		
		if (clearFlag)
		{
			nameList.clear();
			if (photoList != null) photoList.clear();
		}
		
		// ic_action_person
		Resources res = context.getResources();
		final String pathPerson = context.getPackageName() + ":drawable/ic_action_person";
		Bitmap bitmapPerson = BitmapFactory.decodeResource(res, res.getIdentifier(pathPerson, null, null));
		
		// ic_action_group
		final String pathGroup = context.getPackageName() + ":drawable/ic_action_group";
		Bitmap bitmapGroup = BitmapFactory.decodeResource(res, res.getIdentifier(pathGroup, null, null));
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = null;
		
		try
		{
			String mSQL;
			String[] mArgs;
			// search is uppercased and wrapped in %. A null search throws inside the try, leaving
			// the list as it was after the optional clear.
			String like = "%" + search.toUpperCase() + "%";
			
			// qryGroup 0 matches on ID or NAME and skips own ID; other kinds match on NAME only.
			// qryGroup is an int, so concatenating it adds only digits and perhaps a minus sign.
			// Ordering is by NAME alone, unlike the non-search overload, which puts sticky rows
			// first.
			if (qryGroup == 0) {
				// 個人資料，排除自己與 ORACLE
				HashMap<String, String> mData = new HashMap<String, String>();
				PreferenceForLink.getSelfIdName(context, mData);
				final String myId = mData.get("ID").toUpperCase();
				
				mSQL = "SELECT ID, NAME, IS_GROUP, DATE_TIME, TALK, PHOTO, GROUP_DATE, STICKY FROM FRIEND WHERE " +
						"LENGTH(ID)>0 AND UPPER(ID) != 'ORACLE' AND ID != '廣播' AND IS_GROUP=" + Integer.toString(qryGroup) +
						" AND UPPER(ID) != ? AND (UPPER(ID) LIKE ? OR UPPER(NAME) LIKE ?) ORDER BY NAME ASC";
				mArgs = new String[] {myId, like, like};
			}
			else {
				mSQL = "SELECT ID, NAME, IS_GROUP, DATE_TIME, TALK, PHOTO, GROUP_DATE, STICKY FROM FRIEND WHERE " +
						"LENGTH(ID)>0 AND UPPER(ID) != 'ORACLE' AND ID != '廣播' AND IS_GROUP=" + Integer.toString(qryGroup) +
						" AND UPPER(NAME) LIKE ? ORDER BY NAME ASC";
				mArgs = new String[] {like};
			}
			
			cursor = dbFriend.rawQuery(mSQL, mArgs);
			
			if (cursor == null) return;
			
			while (cursor.moveToNext())
			{			
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("ID", cursor.getString(0));
				mData.put("EMAIL", cursor.getString(0));
				mData.put("NAME", cursor.getString(1));
				mData.put("IS_GROUP", Integer.toString(cursor.getInt(2)));
				// LAST_KEYIN isn't selected here, so maps from this overload have no LAST_KEYIN
				// key.
				mData.put("GROUP_DATE", cursor.getString(6));
				mData.put("STICKY", Integer.toString(cursor.getInt(7)));
				mData.put("LAYOUT_TYPE", "1");
				
				nameList.add(mData);
				
				if (photoList != null) 
				{
					final int col_photo = 5;
					
					// 相片
					byte[] photo_blob = cursor.getBlob(col_photo);
					
					if (photo_blob == null || photo_blob.length == 0)
					{
						if (Integer.toString(cursor.getInt(2)).compareTo("0") == 0) photoList.add(bitmapPerson);
						else photoList.add(bitmapGroup);
					}
					else 
					{
						Bitmap bitmapPhoto = BitmapFactory.decodeByteArray(photo_blob, 0, photo_blob.length);
						photoList.add(bitmapPhoto);
					}
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbQueryAllFriendsByGroup error:" + e.getMessage());
		}

		// cursor is still null if the exception came before rawQuery ran.
		if (cursor != null) cursor.close();
	}

	// 群組成員 : list 為 HashMap {ID, EMAIL, IS_CONFIRM, NAME, FRIEND_TYPE, ANONYMOUS}, confirmFlag = true 只取 IS_CONFIRM 不為 0 者，false 則全部
	public static void dbQueryGroupMember(Context context, String groupId, ArrayList<HashMap<String, String>> list, boolean confirmFlag)
	{
		// list must be non-null. It is cleared even if the query then fails.
		list.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = null;
		
		try
		{
			if (!confirmFlag) {
				// FRIEND_TYPE ASC puts lower type numbers first, so type 1 (admin) comes before 3
				// and 4.
				cursor = dbFriend.query("MEMBER", new String[] {"EMAIL_ID", "IS_CONFIRM", "NAME", "FRIEND_TYPE", "ANONYMOUS"}, 
						"UPPER(GROUP_ID)=?", new String[] {groupId.toUpperCase()}, null, null, "FRIEND_TYPE ASC");
			}
			else {
				cursor = dbFriend.query("MEMBER", new String[] {"EMAIL_ID", "IS_CONFIRM", "NAME", "FRIEND_TYPE", "ANONYMOUS"}, 
						"UPPER(GROUP_ID)=? AND IS_CONFIRM != 0", new String[] {groupId.toUpperCase()}, null, null, "FRIEND_TYPE ASC");
			}
			
			if (cursor == null) return;
			
			while (cursor.moveToNext())
			{
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("ID", cursor.getString(0));
				mData.put("EMAIL", cursor.getString(0));
				mData.put("IS_CONFIRM", Integer.toString(cursor.getInt(1)));
				mData.put("NAME", cursor.getString(2));
				mData.put("FRIEND_TYPE", Integer.toString(cursor.getInt(3)));
				// ANONYMOUS is copied as stored and may be null. dbUpdateGroupMemberAnonymous
				// writes it.
				mData.put("ANONYMOUS", cursor.getString(4));
				
				list.add(mData);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbQueryGroupMember error : " + e.getMessage());
		}
		
		if (cursor != null) cursor.close();
	}

	// 群組所有成員的 EMAIL (不重複, 找出所有群組成員)
	public static void dbQueryGroupMemberUnique(Context context, ArrayList<HashMap<String, String>> list, boolean confirmFlag)
	{
		// Covers MEMBER rows of every group, so an address appears once however many groups hold
		// it. DISTINCT compares exact strings, so the same address in two casings appears twice.
		list.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = null;		
		String mSQL;
		
		if (!confirmFlag) 
		{
			mSQL = "SELECT DISTINCT(EMAIL_ID) FROM MEMBER";
			
			// 群組所有成員			
			cursor = dbFriend.rawQuery(mSQL, null);
		}
		else 
		{
			mSQL = "SELECT DISTINCT(EMAIL_ID) FROM MEMBER WHERE IS_CONFIRM != 0";
			// 只取已確認的成員
			cursor = dbFriend.rawQuery(mSQL, null);
		}
		
		if (cursor == null) return;
		
		try
		{
			while (cursor.moveToNext()) 
			{
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("EMAIL", cursor.getString(0));		
				
				list.add(mData);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (cursor != null) cursor.close();
	}

	// 群組成員 : list 為 HashMap {EMAIL, IS_CONFIRM, NAME, FRIEND_TYPE}, confirm = 確認狀態
	public static void dbQueryGroupMemberByConfirm(Context context, String groupId, ArrayList<HashMap<String, String>> list, int confirm, boolean clearFlag)
	{
		// clearFlag false appends, so one confirm value's members can be followed by another's in
		// two calls.
		if (clearFlag) list.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		// The confirm value is matched exactly, not with the != 0 rule used by dbQueryGroupMember.
		Cursor cursor = dbFriend.query("MEMBER", new String[] {"EMAIL_ID", "IS_CONFIRM", "NAME", "FRIEND_TYPE"}, 
				"UPPER(GROUP_ID)=? AND IS_CONFIRM = ?", new String[] {groupId.toUpperCase(), Integer.toString(confirm)}, null, null, "FRIEND_TYPE ASC");
		
		if (cursor == null) return;
		
		try
		{
			while (cursor.moveToNext())
			{
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("EMAIL", cursor.getString(0));
				mData.put("IS_CONFIRM", Integer.toString(cursor.getInt(1)));
				mData.put("NAME", cursor.getString(2));
				mData.put("FRIEND_TYPE", Integer.toString(cursor.getInt(3)));
				
				list.add(mData);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		cursor.close();
	}
	
	// 刷新群組成員職務
	public static void dbRefreshGroupMemberType(Context context, String groupId)
	{
		// The group's FRIEND row is needed for GROUP_ADMIN; without it nothing changes.
		HashMap<String, String> mData = new HashMap<String, String>();
		if (!dbQueryFriend(context, groupId, mData)) return;
		
		String admin = mData.get("GROUP_ADMIN");
		
		ArrayList<HashMap<String,String>> groupMembers = new ArrayList<HashMap<String,String>>();
		// false includes unconfirmed members, so they get typed as well.
		dbQueryGroupMember(context, groupId, groupMembers, false);
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		try
		{
			for (int i=0; i<groupMembers.size(); i++) {
				
				mData = groupMembers.get(i);
				
				String gpMember = mData.get("EMAIL");
				
				// Only members typed 0 or 4 are re-evaluated. Types 1 and 3 stay as they are, so a
				// former admin keeps 1 here; dbUpdateMemberAdmin handles that demotion.
				if (!mData.get("FRIEND_TYPE").equals("0") && !mData.get("FRIEND_TYPE").equals("4")) continue;
				
				// Same rule as dbInsertGroupMember: the admin gets 1, a member with a FRIEND row
				// gets 3, others get 4. For example, a type-4 member who has since become a
				// contact turns into 3. Update results are ignored, but an exception ends the
				// loop.
				if (gpMember.equalsIgnoreCase(admin)) {
					ContentValues values = new ContentValues();
					values.put("FRIEND_TYPE", 1);
					dbFriend.update("MEMBER", values, "UPPER(GROUP_ID)=? AND UPPER(EMAIL_ID)=?", 
							new String[] {groupId.toUpperCase(), gpMember.toUpperCase()});
				}
				else 
				{					
					if (dbExistFriend(context, gpMember)) {
						ContentValues values = new ContentValues();
						values.put("FRIEND_TYPE", 3);
						dbFriend.update("MEMBER", values, "UPPER(GROUP_ID)=? AND UPPER(EMAIL_ID)=?", 
								new String[] {groupId.toUpperCase(), gpMember.toUpperCase()});
					}
					else {
						ContentValues values = new ContentValues();
						values.put("FRIEND_TYPE", 4);
						dbFriend.update("MEMBER", values, "UPPER(GROUP_ID)=? AND UPPER(EMAIL_ID)=?", 
								new String[] {groupId.toUpperCase(), gpMember.toUpperCase()});
					}
				}
				
			} 
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// 群組成員與大頭貼 : list 為 HashMap {EMAIL, IS_CONFIRM, NAME, IS_GROUP}, confirmFlag = true 只取 IS_CONFIRM 不為 0 者，false 則全部
	public static void dbQueryGroupMemberByPhoto(Context context, String groupId, ArrayList<HashMap<String, String>> list,
			ArrayList<Bitmap> photoList, boolean confirmFlag)
	{
		// The inner JOIN drops members with no FRIEND row, so list can be shorter than
		// dbQueryGroupMember for the same group. NAME comes from FRIEND, not from MEMBER.
		// photoList, when given, stays aligned with list and uses the person icon for an empty
		// PHOTO.
		if (list == null) return;
		
		list.clear();
		if (photoList != null) photoList.clear();
		
		// ic_action_person
		Resources res = context.getResources();
		final String pathPerson = context.getPackageName() + ":drawable/ic_action_person";
		Bitmap bitmapPerson = BitmapFactory.decodeResource(res, res.getIdentifier(pathPerson, null, null));
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = null;
		
		String mSQL;
		
		if (confirmFlag) {
			// The join compares M.EMAIL_ID and F.ID exactly, while GROUP_ID is compared through
			// UPPER, so members stored in a different casing from their FRIEND ID are not joined.
			mSQL = "SELECT M.EMAIL_ID,M.IS_CONFIRM,F.NAME,F.IS_GROUP,F.PHOTO FROM MEMBER AS M JOIN FRIEND AS F ON " +
					"M.EMAIL_ID=F.ID WHERE UPPER(M.GROUP_ID)=? AND M.IS_CONFIRM != 0";
		}
		else {
			mSQL = "SELECT M.EMAIL_ID,M.IS_CONFIRM,F.NAME,F.IS_GROUP,F.PHOTO FROM MEMBER AS M JOIN FRIEND AS F ON " +
					"M.EMAIL_ID=F.ID WHERE UPPER(M.GROUP_ID)=?";
		}
		
		String[] mArgs = new String[] {groupId.toUpperCase()};
		
		try
		{
			cursor = dbFriend.rawQuery(mSQL, mArgs);
			
			if (cursor == null) return;
			
			while (cursor.moveToNext())
			{
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("EMAIL", cursor.getString(0));
				mData.put("IS_CONFIRM", Integer.toString(cursor.getInt(1)));
				mData.put("NAME", cursor.getString(2));
				mData.put("IS_GROUP", Integer.toString(cursor.getInt(3)));
				
				list.add(mData);
				
				if (photoList != null) 
				{
					// 相片
					byte[] photo_blob = cursor.getBlob(4);
					
					if (photo_blob == null || photo_blob.length == 0) photoList.add(bitmapPerson);
					else 
					{
						Bitmap bitmapPhoto = BitmapFactory.decodeByteArray(photo_blob, 0, photo_blob.length);
						photoList.add(bitmapPhoto);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (cursor != null) cursor.close();
	}
	
	// 查詢群組成員數量
	public static int dbQueryGroupMemberCount(Context context, String groupId, boolean confirmFlag)
	{
		// Returns the number of matching MEMBER rows, or -1 if the cursor is null or counting
		// fails. The ORDER BY has no effect on the count.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor;
		
		if (!confirmFlag) {
			cursor = dbFriend.query("MEMBER", new String[] {"EMAIL_ID", "IS_CONFIRM"}, 
					"UPPER(GROUP_ID)=?", new String[] {groupId.toUpperCase()}, null, null, "EMAIL_ID ASC");
		}
		else {
			cursor = dbFriend.query("MEMBER", new String[] {"EMAIL_ID", "IS_CONFIRM"}, 
					"UPPER(GROUP_ID)=? AND IS_CONFIRM != 0", new String[] {groupId.toUpperCase()}, null, null, "EMAIL_ID ASC");
		}
		
		if (cursor == null) return -1;
		
		int count = -1;
		
		try 
		{
			count = cursor.getCount();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		cursor.close();
		
		return count;
	}
	
	// 查詢好友資訊 
	public static boolean dbQueryFriend(Context context, String userId, HashMap<String, String> mData)
	{
		// Copies twelve FRIEND columns of the first matching row into mData as strings. Returns
		// true only when a row was found.
		boolean isQuery = false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = null;
		
		try
		{
			String[] FRIEND_COL_NAME = new String[] {"NAME","IS_GROUP","GROUP_ADMIN","GROUP_DATE","IS_NOTIFY",
					"NOTIFY_FILE","NOTIFY_TITLE","PORTRAIT_UPD","DATE_TIME","LAST_KEYIN","EXT_NO","OTHER"};			
			// mData is not cleared first. On a miss it keeps whatever it held, so a caller reusing
			// one map must check the return value. Null columns are stored as null values.
			cursor = dbFriend.query("FRIEND", FRIEND_COL_NAME, "UPPER(ID) = ?", new String[] {userId.toUpperCase()}, null, null, null);
			
			if (cursor == null) return false;
			
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				mData.put("NAME", cursor.getString(0));
				
				// IS_GROUP is read as an int and put back as text, so 1 becomes "1".
				int isGroup = cursor.getInt(1);
				mData.put("IS_GROUP", Integer.toString(isGroup));
				
				mData.put("GROUP_ADMIN", cursor.getString(2));
				
				mData.put("GROUP_DATE", cursor.getString(3));
								
				String isNotify = cursor.getString(4);
				mData.put("IS_NOTIFY", isNotify);
				
				mData.put("NOTIFY_FILE", cursor.getString(5));
				
				mData.put("NOTIFY_TITLE", cursor.getString(6));
				
				mData.put("PORTRAIT_UPD", cursor.getString(7));
				
				mData.put("DATE_TIME", cursor.getString(8));
				
				mData.put("LAST_KEYIN", cursor.getString(9));
				
				mData.put("EXT_NO", cursor.getString(10));
				
				mData.put("OTHER", cursor.getString(11));
				
				isQuery = true;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		if (cursor != null) cursor.close();
		
		return isQuery;
	}
	
	// 查詢好友大頭貼 
	public static Bitmap dbQueryFriendPhoto(Context context, String userId)
	{
		// Returns null when no row exists or decoding fails. A row whose PHOTO is null ends in the
		// catch and also gives null.
		Bitmap photo = null;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = dbFriend.query("FRIEND", new String[] {"PHOTO"}, "UPPER(ID) = ?", new String[] {userId.toUpperCase()}, null, null, null);
		
		if (cursor == null) return null;
		
		try
		{	
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				
				byte[] photoBlob = cursor.getBlob(0);
				photo = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length);					
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		cursor.close();
		
		return photo;
	}
	
	// 查詢置頂 
	public static boolean dbQueryFriendSticky(Context context, String userId)
	{
		// Only the value 1 counts. dbUpdateFriendSticky writes a Boolean, which Android binds as 1
		// or 0.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = dbFriend.query("FRIEND", new String[] {"STICKY"}, "UPPER(ID) = ?", new String[] {userId.toUpperCase()}, null, null, null);
		
		if (cursor == null) return false;
		
		boolean isSticky = false;
		
		try
		{	
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				if (cursor.getInt(0) == 1) isSticky = true;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		cursor.close();
		
		return isSticky;
	}

	// 依 Other 與 GroupAdmin 查詢 ID
	public static String dbQueryFriendIdbyOther(Context context, String Other, String groupAdmin)
	{		
		// Both columns are compared ignoring case. With several matches the first returned row is
		// used; null means no match or an error.
		String id = null;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = null;
		
		try
		{
			cursor = dbFriend.query("FRIEND", new String[] {"ID"}, "UPPER(OTHER) = ? AND UPPER(GROUP_ADMIN) = ?", 
					new String[] {Other.toUpperCase(), groupAdmin.toUpperCase()}, null, null, null);
			
			if (cursor == null) return null;
			
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				id = cursor.getString(0);				
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		if (cursor != null) cursor.close();
		
		return id;
	}
	
	// 清空資料表
	public static void dbTruncate(Context context, String tableName)
	{
		// A null where clause deletes every row of the named table. tableName goes straight into
		// the statement, so it must be one of the table names used in this class.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		try
		{
			dbFriend.delete(tableName, null, null);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// 查詢對話的已讀
	public static int dbQueryReadCount(Context context, String myId, String currentDate, boolean isTalk)
	{
		// isTalk picks rows by NAME: true means NAME is empty, false means non-empty. Either way a
		// row matches if myId is its ID or its SAY_ID and DATE_TIME is equal. Returns the first
		// row's READ_COUNT, or -1 when no row matches.
		int readCount = -1;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = null;
		
		try
		{
			if (isTalk)
			{
				cursor = dbFriend.query("TALK", new String[] {"READ_COUNT"}, "(UPPER(ID)=?" + " OR " + "UPPER(SAY_ID)=?) AND NAME='' AND DATE_TIME=?",
						new String[] {myId.toUpperCase(), myId.toUpperCase(), currentDate}, null, null, null);
			}
			else 
			{
				cursor = dbFriend.query("TALK", new String[] {"READ_COUNT"}, "(UPPER(ID)=?" + " OR " + "UPPER(SAY_ID)=?) AND NAME <> '' AND DATE_TIME=?",
						new String[] {myId.toUpperCase(), myId.toUpperCase(), currentDate}, null, null, null);
			}	
			
			if (cursor == null) return -1;
			
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				readCount = cursor.getInt(0);
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		if (cursor != null) cursor.close();
		
		return readCount;
	}
	
	// 查詢對話的接收
	public static int dbQueryReceiveCount(Context context, String myId, String currentDate)
	{
		// Matches on ID and DATE_TIME only, with no NAME or SAY_ID filter. Returns -1 when no row
		// matches.
		int receiveCount = -1;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		try
		{
			Cursor cursor = dbFriend.query("TALK", new String[] {"RECEIVE_COUNT"}, "UPPER(ID)=?" +
					" AND " + "DATE_TIME=?", new String[] {myId.toUpperCase(), currentDate}, null, null, null);
			
			if (cursor == null) return -1;
			
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				receiveCount = cursor.getInt(0);
			}
			
			cursor.close();
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return receiveCount;
	}

	// 更新對話的已讀
	public static boolean dbUpdateReadCount(Context context, String myId, String currentDate, boolean isTalk)
	{	
		// A read-then-write increment: a stored 2 becomes 3. A -1 from the lookup (no row) returns
		// false without writing.
		int readCount = dbQueryReadCount(context, myId, currentDate, isTalk);
		if (readCount < 0) return false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;

		try
		{
			ContentValues values = new ContentValues();
			values.put("READ_COUNT", readCount+1);
			
			if (isTalk)
			{
				// Same filter as dbQueryReadCount, so every row it matches is set to the first
				// row's count plus one.
				flag = dbFriend.update("TALK", values, "(UPPER(ID)=?" + " OR " + "UPPER(SAY_ID)=?) AND NAME='' AND DATE_TIME=?",
						new String[] {myId.toUpperCase(), myId.toUpperCase(), currentDate});
			}
			else 
			{
				flag = dbFriend.update("TALK", values, "(UPPER(ID)=?" + " OR " + "UPPER(SAY_ID)=?) AND NAME <> '' AND DATE_TIME=?",
						new String[] {myId.toUpperCase(), myId.toUpperCase(), currentDate});
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}
	
	// 更新對話的已讀
	public static boolean dbUpdateReadCount(Context context, String myId, String currentDate, boolean isTalk, int readCount)
	{			
		// Writes readCount directly, with the same row filter as the incrementing overload.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;

		try
		{
			ContentValues values = new ContentValues();
			values.put("READ_COUNT", readCount);
			
			if (isTalk)
			{
				flag = dbFriend.update("TALK", values, "(UPPER(ID)=?" + " OR " + "UPPER(SAY_ID)=?) AND NAME='' AND DATE_TIME=?",
						new String[] {myId.toUpperCase(), myId.toUpperCase(), currentDate});
			}
			else 
			{
				flag = dbFriend.update("TALK", values, "(UPPER(ID)=?" + " OR " + "UPPER(SAY_ID)=?) AND NAME <> '' AND DATE_TIME=?",
						new String[] {myId.toUpperCase(), myId.toUpperCase(), currentDate});
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}
	
	// 更新 Oracle 已讀
	public static boolean dbUpdateReadForOracle(Context context, String toEmail, String currentDate)
	{
		// Sets READ_COUNT to 1 for 'ORACLE' rows whose NAME equals toEmail exactly and whose
		// DATE_TIME matches. dbQueryNotReadForOracle then no longer returns them.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("READ_COUNT", 1);
			
			flag = dbFriend.update("TALK", values, "UPPER(ID)='ORACLE' AND NAME=? AND DATE_TIME=?",
					new String[] {toEmail, currentDate});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		if (flag > 0) return true;
		else return false;
	}
	
	// 更新對話的已讀(群組)
	public static boolean dbUpdateReadCount(Context context, String myId, String sayId, String currentDate, boolean isTalk, int readCount)
	{			
		// Narrower than the four-argument forms: ID and SAY_ID must both match, so only one
		// sender's row at that time changes.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;

		try
		{
			ContentValues values = new ContentValues();
			values.put("READ_COUNT", readCount);
			
			if (isTalk)
			{
				flag = dbFriend.update("TALK", values, "UPPER(ID)=?" + " AND " + "UPPER(SAY_ID)=? AND NAME='' AND DATE_TIME=?",
						new String[] {myId.toUpperCase(), sayId.toUpperCase(), currentDate});
			}
			else 
			{
				flag = dbFriend.update("TALK", values, "UPPER(ID)=?" + " AND " + "UPPER(SAY_ID)=? AND NAME <> '' AND DATE_TIME=?",
						new String[] {myId.toUpperCase(), sayId.toUpperCase(), currentDate});
			}	
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}
	
	// 更新對話的接收
	public static boolean dbUpdateReceiveCount(Context context, String myId, String currentDate)
	{		
		// Same read-then-write pattern as dbUpdateReadCount, so 0 becomes 1, with the ID and
		// DATE_TIME filter of dbQueryReceiveCount.
		int receiveCount = dbQueryReceiveCount(context, myId, currentDate);
		if (receiveCount < 0) return false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("RECEIVE_COUNT", receiveCount+1);
			
			flag = dbFriend.update("TALK", values, "UPPER(ID)=? " + " AND " + "DATE_TIME=?",
					new String[] {myId.toUpperCase(), currentDate});		
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		if (flag > 0) return true;
		else return false;
	}
	
	// 更新對話的接收
	public static boolean dbUpdateReceiveCount(Context context, String myId, String currentDate, int receiveCount)
	{
		// Writes receiveCount directly, with that same filter.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;

		try
		{
			ContentValues values = new ContentValues();
			values.put("RECEIVE_COUNT", receiveCount);
			
			flag = dbFriend.update("TALK", values, "UPPER(ID)=? " + " AND " + "DATE_TIME=?",
					new String[] {myId.toUpperCase(), currentDate});
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}
	
	// 查詢 Portrait 未傳送資料  n 筆
	public static void dbQueryPortraitNotSend(Context context, String sendTo, int limit, ArrayList<HashMap<String, String>> talkList)
	{
		// Returns an oldest-first batch of at most limit rows. TYPE is compared with uppercase
		// 'PORTRAIT', which matches because dbInsertTalk uppercases TYPE. RECEIVE_COUNT 0 selects
		// rows that dbUpdateReceiveCount has not yet raised. A limit of 0 returns no rows.
		talkList.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getReadableDatabase();
		
		Cursor cursor = null;

		try
		{
			cursor = dbTalk.query("TALK", new String[] {"IS_GROUP", "DATE_TIME", "TYPE", "TALK", "SEND"},
					"UPPER(ID)=? AND NAME=? AND RECEIVE_COUNT=0 AND TYPE='PORTRAIT'", new String[] {sendTo.toUpperCase(), ""}, null, null,
					"DATE_TIME ASC", Integer.toString(limit));
			
			if (cursor == null) return;
			
			while (cursor.moveToNext())
			{
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("IS_GROUP", Integer.toString(cursor.getInt(0)));
				mData.put("DATE_TIME",  cursor.getString(1));
				mData.put("TYPE", cursor.getString(2));
				mData.put("TALK", cursor.getString(3));
				mData.put("SEND", cursor.getString(4));
				
				talkList.add(mData);					
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (cursor != null) cursor.close();
	}
	
	// 查詢整個 Talk 未傳送資料  n 筆
	public static void dbQueryNotSendForAllTalk(Context context, int limit, ArrayList<HashMap<String, String>> talkList)
	{
		// Selects rows whose SERVER_DATE_TIME is still null: dbInsertTalk was given a null server
		// date and dbUpdateTalkServerDateTime hasn't set one. PORTRAIT rows are excluded, and _ID
		// ASC keeps insertion order.
		talkList.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getReadableDatabase();
		
		Cursor cursor = null;

		try
		{
			cursor = dbTalk.query("TALK", new String[] {"ID", "IS_GROUP", "DATE_TIME", "TYPE", "TALK"},
					"SERVER_DATE_TIME IS NULL AND UPPER(TYPE) != 'PORTRAIT'", null, null, null,
					"_ID ASC", Integer.toString(limit));
			
			if (cursor == null) return;
			
			while (cursor.moveToNext())
			{
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("ID", cursor.getString(0));
				mData.put("IS_GROUP", Integer.toString(cursor.getInt(1)));
				mData.put("DATE_TIME",  cursor.getString(2));
				mData.put("TYPE", cursor.getString(3));
				mData.put("TALK", cursor.getString(4));
				
				talkList.add(mData);					
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbQueryNotSendForAllTalk error=" + e.getMessage());
		}

		if (cursor != null) cursor.close();
	}
	
	// 查詢 Talk 未傳送資料  n 筆
	public static void dbQueryNotSendForTalk(Context context, String sendTo, int limit, ArrayList<HashMap<String, String>> talkList)
	{
		// Same filter as dbQueryPortraitNotSend without the TYPE condition, so PORTRAIT rows are
		// included too.
		talkList.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getReadableDatabase();
		
		Cursor cursor = null;

		try
		{
			cursor = dbTalk.query("TALK", new String[] {"IS_GROUP", "DATE_TIME", "TYPE", "TALK", "SEND"},
					"UPPER(ID)=? AND NAME=? AND RECEIVE_COUNT=0", new String[] {sendTo.toUpperCase(), ""}, null, null,
					"DATE_TIME ASC", Integer.toString(limit));
			
			if (cursor == null) return;
			
			while (cursor.moveToNext())
			{
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("IS_GROUP", Integer.toString(cursor.getInt(0)));
				mData.put("DATE_TIME",  cursor.getString(1));
				mData.put("TYPE", cursor.getString(2));
				mData.put("TALK", cursor.getString(3));
				mData.put("SEND", cursor.getString(4));
				
				talkList.add(mData);					
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (cursor != null) cursor.close();
	}

	// 查詢 TALK 未已讀 (個別)
	public static void dbQueryNotReadForTalk(Context context, String myId, ArrayList<HashMap<String, String>> talkList, int qryFlag)
	{
		// Lists rows of myId with a non-empty NAME and READ_COUNT 0, oldest first. Any qryFlag
		// other than 0 also drops rows whose SAY_ID is empty.
		talkList.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getReadableDatabase();
		
		Cursor cursor = null;

		try
		{
			if (qryFlag == 0) cursor = dbTalk.query("TALK", new String[] {"IS_GROUP", "DATE_TIME", "TYPE", "SAY_ID"},
					"UPPER(ID)=? AND NAME <> '' AND READ_COUNT=0", new String[] {myId.toUpperCase()}, null, null,
					"DATE_TIME ASC");
			else cursor = dbTalk.query("TALK", new String[] {"IS_GROUP", "DATE_TIME", "TYPE", "SAY_ID"},
					"UPPER(ID)=? AND NAME <> '' AND READ_COUNT=0 AND SAY_ID <> ''", new String[] {myId.toUpperCase()}, null, null,
					"DATE_TIME ASC");
			
			if (cursor == null) return;
			
			while (cursor.moveToNext())
			{				
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("IS_GROUP", Integer.toString(cursor.getInt(0)));
				mData.put("DATE_TIME",  cursor.getString(1));
				mData.put("TYPE", cursor.getString(2));
				mData.put("SAY_ID", cursor.getString(3));
				
				talkList.add(mData);					
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (cursor != null) cursor.close();
	}

	// 查詢 Oracle 未已讀 (個別)
	public static void dbQueryNotReadForOracle(Context context, String oralceName, ArrayList<HashMap<String, String>> talkList)
	{
		// Returns only DATE_TIME, which together with the name is what dbUpdateReadForOracle needs
		// to mark a row read.
		talkList.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getReadableDatabase();
		
		Cursor cursor = null;

		try
		{
			cursor = dbTalk.query("TALK", new String[] {"DATE_TIME"},
					"UPPER(ID)='ORACLE' AND NAME=? AND READ_COUNT=0", new String[] {oralceName}, null, null,
					"DATE_TIME ASC");
			
			if (cursor == null) return;
			
			while (cursor.moveToNext())
			{				
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("DATE_TIME",  cursor.getString(0));
				
				talkList.add(mData);					
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (cursor != null) cursor.close();
	}
	
	// 查詢 Talk 未傳送資料 (群組)
	public static void dbQueryNotSendForGroupTalk(Context context, String myId, int limit, ArrayList<HashMap<String, String>> talkList)
	{
		// GROUP_TALK acts as a per-target queue: dbInsertGroupTalk adds rows, this method reads up
		// to limit of them for myId, and dbDeleteGroupTalk removes them. There is no ORDER BY, so
		// rows come in whatever order SQLite returns.
		talkList.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getReadableDatabase();
		
		Cursor cursor = null;

		try
		{
			// 透過 TARGET_ID (我) 找出群組數據
			cursor = dbTalk.query("GROUP_TALK", new String[] {"GROUP_ID", "DATE_TIME", "TYPE", "TALK"},
					"UPPER(TARGET_ID)=?", new String[] {myId.toUpperCase()}, null, null, null, Integer.toString(limit));
			
			if (cursor == null) return;
			
			while (cursor.moveToNext())
			{				
				HashMap<String, String> mData = new HashMap<String, String>();
				
				mData.put("GROUP_ID", cursor.getString(0));
				mData.put("DATE_TIME",  cursor.getString(1));
				mData.put("TYPE", cursor.getString(2));
				mData.put("TALK", cursor.getString(3));
								
				talkList.add(mData);					
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (cursor != null) cursor.close();
	}
	
	// 查詢 WorkCode 未傳送資料 (群組)
	public static void dbQueryNotSendForGroupWork(Context context, String myId, int limit, ArrayList<HashMap<String, String>> workList)
	{
		// Same queue pattern over GROUP_WORK: dbInsertGroupWork adds rows and dbDeleteGroupWork
		// removes them, with no ORDER BY.
		workList.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getReadableDatabase();
		
		Cursor cursor = null;

		try
		{
			cursor = dbTalk.query("GROUP_WORK", new String[] {"GROUP_ID", "WORK_ID", "WORK_CODE"},
					"UPPER(TARGET_ID)=?", new String[] {myId.toUpperCase()}, null, null, null, Integer.toString(limit));
			
			if (cursor == null) return;
			
			while (cursor.moveToNext())
			{				
				HashMap<String, String> mData = new HashMap<String, String>();
				
				mData.put("GROUP_ID", cursor.getString(0));
				mData.put("WORK_ID", cursor.getString(1));
				mData.put("WORK_CODE", cursor.getString(2));
								
				workList.add(mData);					
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (cursor != null) cursor.close();
	}
	
	// 新增群組工單資料
	public static long dbInsertGroupWork(Context context, String targetId, String groupId, String workId, 
			String workCode)
	{
		// Values are stored as given. The query and delete methods compare IDs through UPPER, but
		// WORK_CODE exactly.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase db = helper.getWritableDatabase();
		
		try
		{
			ContentValues values = new ContentValues();	
			values.put("GROUP_ID", groupId);
			values.put("TARGET_ID", targetId);
			values.put("WORK_ID", workId);
			values.put("WORK_CODE", workCode);
			
			return db.insert("GROUP_WORK", null, values);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return -1;
		}
	}
	
	// 新增群組對話資料
	public static long dbInsertGroupTalk(Context context, String targetId, String groupId, String currentDate,
			String talkType, String talk)
	{
		// There is no duplicate check, so the same (target, group, time) can be queued twice.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase db = helper.getWritableDatabase();
		
		try
		{
			ContentValues values = new ContentValues();	
			values.put("GROUP_ID", groupId);
			values.put("TARGET_ID", targetId);
			values.put("DATE_TIME", currentDate);
			values.put("TYPE", talkType);
			values.put("TALK", talk);
			
			return db.insert("GROUP_TALK", null, values);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return -1;
		}
	}
	
	// 以成員名稱重組群組名稱
	public static boolean dbRefreshGroupName(Context context, String groupId, String remark)
	{
		// Builds "(count)name,name,...,remark". Three members named A, B and C with remark "x"
		// give "(4)A,B,C,x", where the count is member rows plus one. Members without a FRIEND row
		// or with a null NAME are counted but not named.
		HashMap<String, String> mData; 
		ArrayList<HashMap<String,String>> groupMembers = new ArrayList<HashMap<String,String>>();
		
		try
		{
			String newGpName = "";
			groupMembers.clear();
			// gpMemberData is reused across members. Each hit overwrites NAME and a miss isn't
			// read, so a stale name is never used.
			HashMap<String, String> gpMemberData = new HashMap<String, String>();
			
			// 取得群組成員
			dbQueryGroupMember(context, groupId, groupMembers, false);					
			
			// 顯示群組名稱顯示個人名稱
			for (int i=0; i<groupMembers.size(); i++) {
				
				mData = groupMembers.get(i);
				
				String gpMember = mData.get("EMAIL");
				
				if (dbQueryFriend(context, gpMember, gpMemberData)) {
					String gpMemberName = gpMemberData.get("NAME");
					if (gpMemberName != null) newGpName += gpMemberName + ",";
				}
			}	
			
			newGpName = "(" + Integer.toString(groupMembers.size()+1) + ")" + newGpName + remark;
			
			// The result is dbUpdateGroupName's: false when the group has no FRIEND row or nothing
			// changed.
			return dbUpdateGroupName(context, groupId, newGpName);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
	}

	// 更新群組名稱
	public static boolean dbUpdateGroupName(Context context, String userId, String name)
	{
		// userId is the group's FRIEND ID here. The guard returns false for an unknown ID.
		if (!dbExistFriend(context, userId)) return false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("NAME", name);
			flag = dbFriend.update("FRIEND", values, "UPPER(ID)=?", new String[] {userId.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		
		if (flag > 0) return true;
		else return false;
	}
	
	// 更新群組管理人員
	public static boolean dbUpdateGroupAdmin(Context context, String groupId, String admin)
	{
		// MEMBER types are not touched here; dbUpdateMemberAdmin does that.
		if (!dbExistFriend(context, groupId)) return false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("GROUP_ADMIN", admin);
			flag = dbFriend.update("FRIEND", values, "UPPER(ID)=?", new String[] {groupId.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		
		if (flag > 0) return true;
		else return false;
	}
	
	// 更新群組名稱、管理人員
	public static boolean dbUpdateGroupNameAndAdmin(Context context, String groupId, String gpName, String admin)
	{
		// Writes name and admin in one update. As with dbUpdateGroupAdmin, MEMBER types are left
		// alone.
		if (!dbExistFriend(context, groupId)) return false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("NAME", gpName);
			values.put("GROUP_ADMIN", admin);
			flag = dbFriend.update("FRIEND", values, "UPPER(ID)=?", new String[] {groupId.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		
		if (flag > 0) return true;
		else return false;
	}
	
	// 更新群組成員管理人員
	public static boolean dbUpdateMemberAdmin(Context context, String groupId, String admin)
	{
		// The new admin gets type 1. Any other member at type 1 drops to 3 or 4, depending on
		// whether it has a FRIEND row. Other types are untouched. Returns true unless an exception
		// occurs, even if no row changed.
		try
		{					
			ArrayList<HashMap<String, String>> groupMembers = new ArrayList<HashMap<String, String>>();
			dbQueryGroupMember(context, groupId, groupMembers, false);
			
			HashMap<String, String> mData;
			
			for (int i=0; i<groupMembers.size(); i++) 
			{
				mData = groupMembers.get(i);
				
				if (mData.get("EMAIL").equalsIgnoreCase(admin))
				{
					dbUpdateMemberType(context, groupId, admin, 1);				
				}
				else 
				{
					if (mData.get("FRIEND_TYPE").equals("1"))
					{
						// 改成一般成員
						if (dbExistFriend(context, mData.get("EMAIL"))) dbUpdateMemberType(context, groupId, mData.get("EMAIL"), 3);
						else dbUpdateMemberType(context, groupId, mData.get("EMAIL"), 4);
					}
				}						
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	// 更新群組成員的確認狀態
	public static boolean dbUpdateMemberConfirm(Context context, String groupId, String emailId, int confirm)
	{
		// Guarded by dbExistMember, so false means no such member, nothing changed or an error.
		if (!dbExistMember(context, groupId, emailId)) return false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("IS_CONFIRM", confirm);
			flag = dbFriend.update("MEMBER", values, "UPPER(GROUP_ID)=? AND UPPER(EMAIL_ID)=?", 
					new String[] {groupId.toUpperCase(), emailId.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		
		if (flag > 0) return true;
		else return false;
	}
	
	// 更新群組成員的類型
	public static boolean dbUpdateMemberType(Context context, String groupId, String emailId, int friendType)
	{
		// Types written by this class are 1, 3 and 4; the value isn't checked here.
		if (!dbExistMember(context, groupId, emailId)) return false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("FRIEND_TYPE", friendType);
			flag = dbFriend.update("MEMBER", values, "UPPER(GROUP_ID)=? AND UPPER(EMAIL_ID)=?", 
					new String[] {groupId.toUpperCase(), emailId.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		
		if (flag > 0) return true;
		else return false;
	}
	
	// 更新大頭貼
	public static boolean dbUpdateFriendPhoto(Context context, String userId, Bitmap photo)
	{
		// 先判斷是否存在
		HashMap<String, String> mData = new HashMap<String, String>();
		// The existence check reuses dbQueryFriend; the map it fills is thrown away.
		if (!dbQueryFriend(context, userId, mData)) return false;			
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			
			byte[] photoBlob = Utl.bitmapToArray(photo);
			// When Utl.bitmapToArray gives null, values stay empty and SQLiteDatabase.update
			// throws on empty values; the catch turns that into false.
			if (photoBlob != null) values.put("PHOTO", photoBlob);
			
			flag = dbFriend.update("FRIEND", values, "UPPER(ID)=?", new String[] {userId.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		
		if (flag > 0) return true;
		else return false;
	}
	
	// 更新名稱與大頭貼
	public static boolean dbUpdateFriendNamePhoto(Context context, String userId, String name, String path)
	{
		// An empty name is refused before any lookup.
		if (name.length() == 0) return false;
		
		// 先判斷是否存在
		HashMap<String, String> mData = new HashMap<String, String>();
		if (!dbQueryFriend(context, userId, mData)) return false;			
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			// Utl.getFriendPhotoBlob reads the picture through the content resolver; a null result
			// keeps the old PHOTO.
			byte[] photoBlob = Utl.getFriendPhotoBlob(context.getContentResolver(), path);
			
			// A stored PORTRAIT image for the user takes priority: the photo from path isn't
			// written, but the name still is.
			boolean isPortraitReceive = dbExistImagePortrait(context, userId);
			
			ContentValues values = new ContentValues();
			values.put("NAME", name);
			if (photoBlob != null && !isPortraitReceive) values.put("PHOTO", photoBlob);

			flag = dbFriend.update("FRIEND", values, "UPPER(ID)=?", new String[] {userId.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		
		if (flag > 0) return true;
		else return false;
	}
	
	//=============
	//    訊印介面
	//=============
	// 更新是否已讀
	public static boolean dbUpdateFriendIsRead(Context context, String userId)
	{
		// Sets IS_READ to 1, the opposite of the 0 dbUpdateLastTalk writes for each new message.
		if (!dbExistFriend(context, userId)) return false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("IS_READ", 1);
			flag = dbFriend.update("FRIEND", values, "UPPER(ID)=?", new String[] {userId.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}

	// 更新 LAST_KEYIN
	public static boolean dbUpdateFriendLastKeyin(Context context, String userId, String keyin)
	{
		// keyin is stored as given and comes back as LAST_KEYIN from dbQueryFriend and the
		// friend-list queries.
		if (!dbExistFriend(context, userId)) return false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("LAST_KEYIN", keyin);
			flag = dbFriend.update("FRIEND", values, "UPPER(ID)=?", new String[] {userId.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}
	
	// 更新群組
	public static boolean dbUpdateFriendIsGroup(Context context, String userId, int isGroup)
	{
		// Changing IS_GROUP moves the row between lists: 8 removes it from dbQueryAllChats, and 9
		// makes it count in dbQueryAllGroupJoin.
		if (!dbExistFriend(context, userId)) return false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("IS_GROUP", isGroup);
			flag = dbFriend.update("FRIEND", values, "UPPER(ID)=?", new String[] {userId.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}
	
	// 更新是否通知
	public static boolean dbUpdateFriendIsNotify(Context context, String userId, String isNotify)
	{
		// Stored as text, and returned unchanged as IS_NOTIFY by dbQueryFriend.
		if (!dbExistFriend(context, userId)) return false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("IS_NOTIFY", isNotify);
			flag = dbFriend.update("FRIEND", values, "UPPER(ID)=?", new String[] {userId.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}
	
	// 更新消息聲音檔
	public static boolean dbUpdateFriendNotifyFile(Context context, String userId, String notifyFile, String notifyTitle)
	{
		// All three values must be non-null or false is returned. File and title are always
		// written together.
		if (userId == null || notifyFile == null || notifyTitle == null) return false;
		
		if (!dbExistFriend(context, userId)) return false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("NOTIFY_FILE", notifyFile);
			values.put("NOTIFY_TITLE", notifyTitle);
			flag = dbFriend.update("FRIEND", values, "UPPER(ID)=?", new String[] {userId.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbUpdateFriendNotifyFile error:" + e.getMessage());
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}	
	
	// 更新消息ID
	public static boolean dbUpdateFriendId(Context context, String oldId, String newId)
	{
		// There is no existence check, and the new ID is stored uppercased. MEMBER, TALK and IMAGE
		// rows keep the old ID; dbUpdateTalkId moves the TALK rows.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("ID", newId.toUpperCase());
			flag = dbFriend.update("FRIEND", values, "UPPER(ID)=?", new String[] {oldId.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbUpdateFrienId error:" + e.getMessage());
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}	
	
	// 取得已讀 (個別)
	public static int dbQueryFriendIsRead(Context context, String userId)
	{		
		// Returns -1 when no row exists; otherwise the stored IS_READ.
		int isRead = -1;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = null;
		
		try
		{
			cursor = dbFriend.query("FRIEND", new String[] {"IS_READ"}, 
					"UPPER(ID)=?", new String[] {userId.toUpperCase()}, null, null, null);
			
			if (cursor == null) return -1;
			
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				isRead = cursor.getInt(0);				
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		if (cursor != null) cursor.close();
		
		return isRead;
	}
	
	// 取得 INFO 或 FRIEND 尚未已讀筆數
	public static int dbQueryAllIsRead(Context context, boolean isInfo, String myId)
	{
		// Counts rows, not values. INFO mode counts unread rows with a non-empty TALK, ID and
		// NAME. FRIEND mode counts unread rows with a non-empty TALK and TALK_NAME, excluding
		// 'ORACLE', IS_GROUP 8 and own ID. Each "" bound to a ? filters out empty strings.
		int sum = 0;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = null;
		
		try
		{
			if (isInfo) cursor = dbFriend.query("INFO", new String[] {"IS_READ"}, 
					"TALK != ? AND IS_READ=0 AND ID != ? AND NAME != ?", new String[] {"", "", ""}, null, null, null);
			else cursor = dbFriend.query("FRIEND", new String[] {"IS_READ"}, 
					"TALK != ? AND UPPER(ID) != 'ORACLE' AND IS_READ=0 AND IS_GROUP != 8 AND UPPER(ID) != ? AND TALK_NAME != ?", 
					new String[] {"", myId.toUpperCase(), ""}, null, null, null);
			
			// 0 is returned when the cursor is null and is kept on error.
			if (cursor == null) return 0;
			else sum = cursor.getCount();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		if (cursor != null) cursor.close();
		
		return sum;
	}
	
	// 取得所有群組是否有新加入
	public static int dbQueryAllGroupJoin(Context context)
	{
		// Counts FRIEND rows with IS_GROUP 9.
		int sum = 0;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = null;
		
		try
		{
			cursor = dbFriend.query("FRIEND", new String[] {"IS_GROUP"}, "IS_GROUP=9", null, null, null, null);		
			
			if (cursor == null) return 0;
			else sum = cursor.getCount();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		if (cursor != null) cursor.close();
		
		return sum;
	}
	
	// 更新 Portrait 更新日期
	public static boolean dbUpdateFriendPortraitUpd(Context context, String userId, String updDate)
	{
		// Stored as given, and returned as PORTRAIT_UPD by dbQueryFriend.
		if (userId == null || updDate == null) return false;
		
		if (!dbExistFriend(context, userId)) return false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("PORTRAIT_UPD", updDate);
			flag = dbFriend.update("FRIEND", values, "UPPER(ID)=?", new String[] {userId.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbUpdateFriendPortraitUpd error:" + e.getMessage());
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}
	
	// 更新置頂
	public static boolean dbUpdateFriendSticky(Context context, String userId, boolean isSticky)
	{
		// The Boolean is bound as 1 or 0. The list queries sort STICKY DESC, so 1 puts the row on
		// top.
		if (userId == null) return false;
		
		if (!dbExistFriend(context, userId)) return false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("STICKY", isSticky);
			flag = dbFriend.update("FRIEND", values, "UPPER(ID)=?", new String[] {userId.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbUpdateFriendSticky error:" + e.getMessage());
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}
	
	// 更新分機
	public static boolean dbUpdateFriendExtNo(Context context, String userId, String extNo)
	{
		// A null extNo is allowed and stores NULL.
		if (userId == null) return false;
		
		if (!dbExistFriend(context, userId)) return false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("EXT_NO", extNo);
			flag = dbFriend.update("FRIEND", values, "UPPER(ID)=?", new String[] {userId.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbUpdateFriendExtNo error:" + e.getMessage());
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}
	
	// 清除訊印對話資料
	public static boolean dbClearInfoChat(Context context, String emailId, String oracleName)
	{				
		// Deletes the TALK rows for this ID and name, and blanks the INFO row instead of deleting
		// it, so its TO_RECEIVE value survives. Returns true even when nothing matched.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();

		try 
		{	
			// 清除對話內容			
			dbFriend.delete("TALK", "UPPER(ID)=? AND UPPER(NAME)=?", new String[] {emailId.toUpperCase(), oracleName.toUpperCase()});
			
			ContentValues values = new ContentValues();	
			values.put("DATE_TIME", "");
			values.put("TALK", "");			
			values.put("IS_READ", 0);			
			
			// With an empty TALK the INFO row no longer counts in dbQueryAllIsRead, though IS_READ
			// is 0.
			dbFriend.update("INFO", values, "UPPER(ID)=? AND UPPER(NAME)=?", new String[] {emailId.toUpperCase(), oracleName.toUpperCase()});			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}		
		
		return true;
	}
	
	// 清除對話
	public static boolean dbClearChat(Context context, String emailId, int isGroup, boolean deleteRel)
	{
		// Order of work: images and ALREADY_READ rows first (not for '廣播'), then the messages,
		// then the FRIEND row according to isGroup. Returns false only on an exception.
		try
		{
			if (!emailId.equals("廣播"))
			{
				// 清除圖片	
				dbDeleteImageById(context, emailId);
				
				// For a contact, dbDeleteAlreadyRead with an empty group ID removes rows by
				// TARGET_ID whose GROUP_ID is empty. For any group kind, it removes all rows of
				// that GROUP_ID.
				if (isGroup == 0) {					
					// 清除傳送訊息
					dbDeleteAlreadyRead(context, "", emailId, "");
				}
				else {
					dbDeleteAlreadyRead(context, emailId, "", "");
				}
			}			
			
			final NKGonLineDB helper = NKGonLineDB.getInstance(context);
			final SQLiteDatabase dbFriend = helper.getWritableDatabase();
			
			// '廣播' messages live in BROADCAST_CONTENT type "2", not in TALK.
			if (emailId.equals("廣播")) {
				// 清除廣播內容
				dbFriend.delete("BROADCAST_CONTENT", "TYPE=?", new String[] {"2"});
			}
			else {
				// 清除對話內容			
				dbFriend.delete("TALK", "UPPER(ID)=?", new String[] {emailId.toUpperCase()});
				
			}
			
			// 更新個人名單
			switch (isGroup)
			{									
				// For a contact, DATE_TIME is emptied as well, so dbQueryAllChats drops the row
				// until the next message sets a date.
				case 0:			
					ContentValues values = new ContentValues();	
					values.put("DATE_TIME", "");
					values.put("TALK", "");
					values.put("TALK_NAME", "");
					values.put("IS_READ", 0);	
					
					dbFriend.update("FRIEND", values, "UPPER(ID)=?", new String[] {emailId.toUpperCase()});
				break;
				
				// A kind-1 group kept without deleteRel keeps its DATE_TIME, so it stays in the
				// chat list with an empty last message. With deleteRel, the group and its members
				// are removed.
				case 1:	
					// 群組
					if (deleteRel)
					{
						dbFriend.delete("MEMBER", "UPPER(GROUP_ID)=?", new String[] {emailId.toUpperCase()});					
						dbFriend.delete("FRIEND", "UPPER(ID)=?", new String[] {emailId.toUpperCase()});
					}		
					else 
					{					
						ContentValues values2 = new ContentValues();	
						values2.put("TALK", "");
						values2.put("TALK_NAME", "");
						values2.put("IS_READ", 0);	
						
						dbFriend.update("FRIEND", values2, "UPPER(ID)=?", new String[] {emailId.toUpperCase()});
					}
				break;
				
				// Kinds 2 and 3 match kind 1 when deleting, but also clear DATE_TIME when kept.
				// Any other isGroup value leaves FRIEND untouched.
				case 2:	
				case 3:
					if (deleteRel)
					{
						dbFriend.delete("MEMBER", "UPPER(GROUP_ID)=?", new String[] {emailId.toUpperCase()});					
						dbFriend.delete("FRIEND", "UPPER(ID)=?", new String[] {emailId.toUpperCase()});					
					}
					else 
					{
						ContentValues values3 = new ContentValues();	
						values3.put("DATE_TIME", "");
						values3.put("TALK", "");
						values3.put("TALK_NAME", "");
						values3.put("IS_READ", 0);	
						
						dbFriend.update("FRIEND", values3, "UPPER(ID)=?", new String[] {emailId.toUpperCase()});
					}	
					break;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		
		// Row counts from the deletes and updates are not checked.
		return true;
	}
	
	// 刪除單筆資料
	public static long dbDeleteOneChat(Context context, String emailId, 
			String sayToId, String sendTime, String talkType, String fileName)
	{
		// 清除圖片	
		if (talkType.equalsIgnoreCase("PHOTO")) dbDeleteImage(context, fileName, talkType, null);
		
		// For PHOTO messages the IMAGE rows with that file name go first. kind is passed as null,
		// which dbDeleteImage uses only for ILL types.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getWritableDatabase();
		
		try
		{
			// The TALK row is matched on ID and SAY_ID ignoring case, and on the exact DATE_TIME.
			// Returns the number deleted, or 0 on error.
			return dbTalk.delete("TALK", "UPPER(ID)=? AND " +
					"UPPER(SAY_ID)=? AND DATE_TIME=?", 
					new String[] {emailId.toUpperCase(), 
					sayToId.toUpperCase(), sendTime});
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return 0;
		}		
	}
	
	// 新增傳送群組中已讀個體
	public static long dbInsertAlreadyRead(Context context, String groupId, String targetId, String dateTime)
	{
		// There is no duplicate check; values are stored as given.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getWritableDatabase();
		
		try
		{
			ContentValues values = new ContentValues();	
			values.put("GROUP_ID", groupId);
			values.put("TARGET_ID", targetId);
			values.put("DATE_TIME", dateTime);
			
			return dbTalk.insert("ALREADY_READ", null, values);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return -1;
		}
	}

	// 刪除傳送群組中已讀個體
	public static long dbDeleteAlreadyRead(Context context, String groupId, String targetId, String dateTime)
	{
		// The mode depends on which arguments are non-empty. A dateTime deletes one (group,
		// target, time) row; otherwise a groupId deletes the whole group; otherwise rows with an
		// empty GROUP_ID for the target go. For example, ("G1", "", "") clears group G1. Null
		// arguments throw inside the try and give 0.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getWritableDatabase();
		
		try
		{
			if (dateTime.length() > 0)
			{
				return dbTalk.delete("ALREADY_READ", "UPPER(GROUP_ID)=? AND " +
						"UPPER(TARGET_ID)=? AND DATE_TIME=?", 
						new String[] {groupId.toUpperCase(), targetId.toUpperCase(), dateTime});
			}
			else if (groupId.length() > 0)
			{
				return dbTalk.delete("ALREADY_READ", "UPPER(GROUP_ID)=?", 
						new String[] {groupId.toUpperCase()});
			}
			else 
			{
				// Reached only with an empty groupId, so this matches rows whose GROUP_ID
				// uppercases to the empty string.
				return dbTalk.delete("ALREADY_READ", "UPPER(GROUP_ID)=? AND " +
						"UPPER(TARGET_ID)=?", 
						new String[] {groupId.toUpperCase(), targetId.toUpperCase()});
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return 0;
		}		
	}
	
	// 查詢傳送群組中已讀個體
	public static void dbQueryAlreadyRead(Context context, String targetId, ArrayList<HashMap<String, String>> allData)
	{
		// An empty targetId returns every row whose DATE_TIME and GROUP_ID are both non-null.
		allData.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getReadableDatabase();
		
		Cursor cursor = null;

		try
		{
			if (targetId.length() > 0)
			{
				cursor = dbTalk.query("ALREADY_READ", new String[] {"GROUP_ID", "TARGET_ID", "DATE_TIME"}, "UPPER(TARGET_ID)=? AND GROUP_ID IS NOT NULL", 
						new String[] {targetId.toUpperCase()}, null, null, null);
			}
			else
			{
				cursor = dbTalk.query("ALREADY_READ", new String[] {"GROUP_ID", "TARGET_ID", "DATE_TIME"}, "DATE_TIME IS NOT NULL AND GROUP_ID IS NOT NULL", null, null, null, null);
			}
			
			if (cursor == null) return;
			
			while (cursor.moveToNext())
			{
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("GROUP_ID", cursor.getString(0));
				mData.put("TARGET_ID", cursor.getString(1));
				mData.put("DATE_TIME", cursor.getString(2));
				
				allData.add(mData);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (cursor != null) cursor.close();
	}
	
	//===============
	//   廣播群組介面	
	//===============	
	// 驗證廣播群組是否存在  
	public static boolean dbExistBroadcastGroup(Context context, String gpName)
	{
		// GROUP_NAME is compared exactly and is case-sensitive, unlike the ID checks elsewhere.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = dbFriend.query("BROADCAST_GROUP", new String[] {"GROUP_COUNT"},
				"GROUP_NAME=?", new String[] {gpName}, null, null, null);
		
		if (cursor == null) return false;
		
		boolean isExist = false;
		
		try 
		{	  
	        if (cursor.getCount() <= 0) isExist = false;	      
	        else isExist = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		cursor.close();
		
		return isExist;
	}

	// 新增廣播群組
	public static long dbInsertBroadcastGroup(Context context, String gpName, int gpCount)
	{
		// -1 stands for both an existing name and a failed insert.
		if (dbExistBroadcastGroup(context, gpName)) return -1;

		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase db = helper.getWritableDatabase();

		try
		{
			ContentValues values = new ContentValues();	
			values.put("GROUP_NAME", gpName);			
			values.put("GROUP_COUNT", gpCount);
			
			return db.insert("BROADCAST_GROUP", null, values);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return -1;
		}
	}
	
	// 取得所有廣播群組
	public static void dbQueryAllBroadcastGroup(Context context, ArrayList<HashMap<String, String>> nameList)
	{	
		// Sorted by name; GROUP_COUNT is converted to text.
		nameList.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = null;
		
		try
		{	
			cursor = dbFriend.rawQuery("SELECT GROUP_NAME,GROUP_COUNT FROM " +
					"BROADCAST_GROUP ORDER BY GROUP_NAME ASC", null);
			
			if (cursor == null) return;
			
			while (cursor.moveToNext())
			{		
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("GROUP_NAME", cursor.getString(0));
				mData.put("GROUP_COUNT", Integer.toString(cursor.getInt(1)));
				
				nameList.add(mData);
			}	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		if (cursor != null) cursor.close();
	}
	
	// 取得所有廣播群組 (模糊查詢)
	public static void dbQueryAllBroadcastGroup(Context context, ArrayList<HashMap<String, String>> nameList, String search)
	{	
		nameList.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = null;
		
		try
		{	
			// Same as the other overload, with a case-insensitive substring filter on the name.
			cursor = dbFriend.rawQuery("SELECT GROUP_NAME,GROUP_COUNT FROM " +
					"BROADCAST_GROUP WHERE UPPER(GROUP_NAME) LIKE ? ORDER BY GROUP_NAME ASC", 
					new String[] {"%" + search.toUpperCase() + "%"});
			
			if (cursor == null) return;
			
			while (cursor.moveToNext())
			{		
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("GROUP_NAME", cursor.getString(0));
				mData.put("GROUP_COUNT", Integer.toString(cursor.getInt(1)));
				
				nameList.add(mData);
			}	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		if (cursor != null) cursor.close();
	}
	
	//===============
	//   廣播內容介面	
	//===============
	// 取得廣播內容
	public static void dbQueryBroadcastContent(Context context, String type, ArrayList<HashMap<String, String>> nameList, int limit)
	{
		nameList.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor;
		
		// A limit greater than 0 takes only the newest rows; 0 or less takes all rows of the type.
		if (limit > 0) {
			String[] BROADCAST_COL_NAME = new String[] {"ID", "NAME", "DATE_TIME", "CONTENT", "SEND"};		
			cursor = dbFriend.query("BROADCAST_CONTENT", BROADCAST_COL_NAME, 
					"TYPE=?", new String[] {type}, null, null, "_ID DESC", Integer.toString(limit));
		}
		else {
			String[] BROADCAST_COL_NAME = new String[] {"ID", "NAME", "DATE_TIME", "CONTENT", "SEND"};		
			cursor = dbFriend.query("BROADCAST_CONTENT", BROADCAST_COL_NAME, 
					"TYPE=?", new String[] {type}, null, null, "_ID DESC");
		}
		
		if (cursor == null) return;
		
		try
		{				
			// Rows arrive newest first (_ID DESC) and are walked from the end, so the list is
			// oldest first. With _IDs 1 to 10 and limit 3, rows 10, 9 and 8 are selected and added
			// as 8, 9, 10.
			for (int i=cursor.getCount()-1; i >= 0; i--)
			{									
				cursor.moveToPosition(i);
				
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("ID", cursor.getString(0));
				mData.put("NAME", cursor.getString(1));
				mData.put("DATE_TIME", cursor.getString(2));
				mData.put("CONTENT", cursor.getString(3));
				mData.put("SEND", cursor.getString(4));
								
				nameList.add(mData);
			}	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		cursor.close();
	}
	
	// 新增廣播內容
	public static long dbInsertBroadcastContent(Context context, String type, 
			String id, String name, String dateTime, String content)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase db = helper.getWritableDatabase();

		try
		{
			ContentValues values = new ContentValues();				
			values.put("TYPE", type);
			values.put("ID", id);
			values.put("NAME", name);
			values.put("DATE_TIME", dateTime);
			values.put("CONTENT", content);
			
			long flag = db.insert("BROADCAST_CONTENT", null, values);
			
			// 更新到通訊錄上
			if (type.equals("2")) {				
				// For type "2" the '廣播' FRIEND row gets the content as its last message through
				// dbUpdateLastTalk with type TEXT. That call creates the row on first use, since
				// the ID is non-empty and isGroup is 0.
				dbUpdateLastTalk(context, "廣播", "廣播", name, 0, dateTime, "TEXT", content);
			}
			
			return flag;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return -1;
		}
	}

	// 更新廣播傳送
	public static boolean dbUpdateBroadcastContentSend(Context context, String dateTime)
	{
		// Marks type '1' rows with that DATE_TIME as sent, so dbQueryNotSendForBroadcastContent
		// stops returning them.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("SEND", "Y");
			flag = dbFriend.update("BROADCAST_CONTENT", values, "TYPE='1' AND DATE_TIME=?", new String[] {dateTime});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		
		if (flag > 0) return true;
		else return false;
	}
	
	// 查詢廣播未傳送資料 n 筆
	public static void dbQueryNotSendForBroadcastContent(Context context, int limit, ArrayList<HashMap<String, String>> mList)
	{
		mList.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getReadableDatabase();
		
		Cursor cursor = null;

		try
		{
			// Returns oldest first, at most limit rows, comparing SEND ignoring case.
			cursor = dbTalk.query("BROADCAST_CONTENT", new String[] {"ID", "NAME", "DATE_TIME", "CONTENT"},
					"TYPE='1' AND UPPER(SEND)='N'", null, null, null, "DATE_TIME ASC", Integer.toString(limit));
			
			if (cursor == null) return;
			
			while (cursor.moveToNext())
			{
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("ID", cursor.getString(0));			
				mData.put("NAME", cursor.getString(1));			
				mData.put("DATE_TIME", cursor.getString(2));
				mData.put("CONTENT", cursor.getString(3));
				
				mList.add(mData);					
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (cursor != null) cursor.close();		
	}
	
	// 驗證廣播內容是否存在  
	public static boolean dbExistBroadcastContent(Context context, String id, String dateTime)
	{
		// The ID is compared ignoring case and DATE_TIME exactly, across all TYPE values.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = dbFriend.query("BROADCAST_CONTENT", new String[] {"ID"},
				"UPPER(ID)=? AND DATE_TIME=?", new String[] {id.toUpperCase(), dateTime}, null, null, null);
		
		if (cursor == null) return false;
		
		boolean isExist = false;
		
		try 
		{	  
	        if (cursor.getCount() <= 0) isExist = false;	      
	        else isExist = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		cursor.close();
		
		return isExist;
	}
	
	//=============
	//   圖片介面	
	//=============
	// 新增圖片資訊
	public static long dbInsertImage(Context context, String id, String filePath, String fileName, String type, String kind)
	{	
		// A filePath that doesn't exist gives -1 before anything is deleted. A null filePath
		// selects the drawable path below.
		if (filePath != null && !(new File(filePath).exists())) return -1;
		
		// 刪除舊有資料
		dbDeleteImage(context, fileName, type, kind);
		
		// The old row for this name and type (and kind, for ILL) is already gone at this point, so
		// a bitmap rejected below leaves no row for the name.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase db = helper.getWritableDatabase();

		try
		{
			Bitmap bitmap = null;
			
			// 圖片
			if (filePath != null) {
				bitmap = BitmapFactory.decodeFile(filePath);
				if (bitmap == null) return -1;
			}
			else {
				// 透過 Resource 取得
				String draw = fileName.replace("." + Utl.getFileExt(fileName), "");
				// Resource lookup by name: fileName without "." plus the extension that
				// Utl.getFileExt returns must name a drawable in the package. If the lookup fails,
				// decodeResource returns null and the method gives -1.
				bitmap = BitmapFactory.decodeResource(context.getResources(), 
						context.getResources().getIdentifier(context.getPackageName() + ":drawable/" + draw, null, null));
				if (bitmap == null) return -1;
			}
			
			// Either side over 500 pixels is rejected: 600x400 gives -1, while 500x500 is stored.
			if (bitmap.getWidth() > 500 || bitmap.getHeight() > 500) {
				// 圖片太大直接釋放圖片回傳
				bitmap.recycle();
				return -1;
			}
			
			// 壓縮圖片
			ByteArrayOutputStream bos = new ByteArrayOutputStream();		

			// The stored bytes are a PNG encoding of the decoded bitmap, not the file's original
			// bytes.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);		
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			// DATE_TIME is local time in 14-digit form; dbDeleteImageDays compares against it as a
			// string.
			String dateTime = dateTimeFormat.format(new Date());	
			
			// 存入資料庫
			ContentValues values = new ContentValues();	
			// ID, FILE_NAME, TYPE and KIND are stored uppercased. Several lookups rely on this;
			// dbQueryImageByData, for instance, compares FILE_NAME without UPPER.
			values.put("ID", id.toUpperCase());
			values.put("FILE_NAME", fileName.toUpperCase());
			values.put("WIDTH", bitmap.getWidth());
			values.put("HEIGHT", bitmap.getHeight());
			values.put("TYPE", type.toUpperCase());
			// kind must be non-null here, even for types other than ILL.
			values.put("KIND", kind.toUpperCase());
			values.put("PHOTO", bos.toByteArray());
			values.put("DATE_TIME", dateTime);
			
			long flag = db.insert("IMAGE", null, values);
			
			bos.close();
			bitmap.recycle();
			
			return flag;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbInsertImage error : " + e.getMessage());
			return -1;
		}
	}
	
	// 刪除圖片
	public static long dbDeleteImage(Context context, String fileName, String type, String kind)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		try
		{
			// KIND takes part only for ILL images. For other types every row with that name and
			// type is deleted, and kind may be null.
			if (type.equalsIgnoreCase("ILL")) {
				return dbFriend.delete("IMAGE", 
						"UPPER(FILE_NAME)=? AND UPPER(TYPE)=? AND UPPER(KIND)=?", 
						new String[] {fileName.toUpperCase(), type.toUpperCase(), kind.toUpperCase()});
			}
			else {
				return dbFriend.delete("IMAGE", 
						"UPPER(FILE_NAME)=? AND UPPER(TYPE)=?", 
						new String[] {fileName.toUpperCase(), type.toUpperCase()});
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return 0;
		}		
	}

	// 刪除圖片 (依 id)
	public static long dbDeleteImageById(Context context, String id)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		try
		{
			// Removes only PHOTO-type images for the ID; portraits and ILL images stay.
			return dbFriend.delete("IMAGE", 
						"UPPER(ID)=? AND UPPER(TYPE)='PHOTO'", 
						new String[] {id.toUpperCase()});
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return 0;
		}		
	}
	
	// 刪除圖片(以天數計算)
	public static long dbDeleteImageDays(Context context, String type, String dateTime)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getWritableDatabase();
		
		long flag = 0;
		
		try
		{		
			// dateTime must use the yyyyMMddHHmmss form dbInsertImage writes, because the
			// comparison is on strings. Returns 0 on error.
			flag = dbTalk.delete("IMAGE", "UPPER(TYPE) =? AND DATE_TIME < ?", new String[] {type.toUpperCase(), dateTime});
				
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	
		return flag;
	}
	
	// 查詢圖片大小(依 fileName)
	public static HashMap<String, Object> dbQueryImageByData(Context context, String fileName)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		// FILE_NAME is compared without UPPER and matches because dbInsertImage stores it
		// uppercased. Only the first row is used; null means no row or an error.
		Cursor cursor = dbFriend.query("IMAGE", new String[] {"WIDTH", "HEIGHT", "TYPE", "KIND"},
				"FILE_NAME = ?", new String[] {fileName.toUpperCase()}, null, null, null);
		
		if (cursor == null) return null;
		
		HashMap<String, Object> mData = null;
		
		try
		{
			if (cursor.moveToNext())
			{
				mData = new HashMap<String, Object>();
				mData.put("WIDTH", cursor.getInt(0));
				mData.put("HEIGHT", cursor.getInt(1));
				mData.put("TYPE", cursor.getString(2));
				mData.put("KIND", cursor.getString(3));
			}			
			
			cursor.close();
									
		} catch(Exception e) {
			e.printStackTrace();
			cursor.close();
			return null;
		}
		
		return mData;
	}
	
	// 查詢圖片 (依 kind)
	public static void dbQueryImageByKind(Context context, String kind, ArrayList<HashMap<String, Object>> tmpList)
	{
		if (tmpList == null) return;
		
		tmpList.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		// KIND is matched exactly against the uppercased argument, and TYPE must be 'ILL'; both
		// rely on the uppercase storage in dbInsertImage.
		Cursor cursor = dbFriend.query("IMAGE", new String[] {"WIDTH", "HEIGHT", "TYPE", "FILE_NAME", "KIND"},
				"KIND = ? AND TYPE='ILL'", new String[] {kind.toUpperCase()}, null, null, null);
		
		if (cursor == null) return;
		
		try
		{
			while (cursor.moveToNext())
			{
				HashMap<String, Object> mData = new HashMap<String, Object>();
				mData.put("WIDTH", cursor.getInt(0));
				mData.put("HEIGHT", cursor.getInt(1));
				mData.put("TYPE", cursor.getString(2));
				mData.put("FILE_NAME", cursor.getString(3));
				mData.put("KIND", cursor.getString(4));
				tmpList.add(mData);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		cursor.close();
	}
	
	// 查詢圖片 bitmap
	public static Bitmap dbQueryImageByPhoto(Context context, String fileName)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = null;
		
		try
		{
			// An OutOfMemoryError from decoding a large blob is caught separately: the cursor is
			// closed, System.gc() is requested and null is returned.
			cursor = dbFriend.query("IMAGE", new String[] {"PHOTO"}, 
					"FILE_NAME = ?", new String[] {fileName.toUpperCase()}, null, null, null);
			
			if (cursor == null) return null;
		
			Bitmap bitmap = null;
			
			if (cursor.moveToNext())
			{										
				byte[] image = cursor.getBlob(0);
				
				if (image != null) 
				{
					// 建立圖片
					bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
				}							
			}
			
			cursor.close();
			
			return bitmap;
			
		} catch(Exception e) {
			e.printStackTrace();
			if (cursor != null) cursor.close();
			return null;
		} catch(OutOfMemoryError e) {
			if (cursor != null) cursor.close();
			System.gc();
			return null;
		}
	}

	// 查詢圖片 bitmap (限定大頭貼)
	public static Bitmap dbQueryImageByPhotoWhthPortrait(Context context, String id)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = null;
		
		try
		{
			// ID is compared without UPPER against the uppercased argument, which matches rows
			// written by dbInsertImage.
			cursor = dbFriend.query("IMAGE", new String[] {"PHOTO"}, 
					"ID = ? AND TYPE = ?", new String[] {id.toUpperCase(), "PORTRAIT"}, null, null, null);
			
			if (cursor == null) return null;
		
			Bitmap bitmap = null;
			
			if (cursor.moveToNext())
			{										
				byte[] image = cursor.getBlob(0);
				
				if (image != null) 
				{
					// 建立圖片
					bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
				}							
			}
			
			cursor.close();
			
			return bitmap;
			
		} catch(Exception e) {
			e.printStackTrace();
			if (cursor != null) cursor.close();
			return null;
		} catch(OutOfMemoryError e) {
			if (cursor != null) cursor.close();
			System.gc();
			return null;
		}
	}

	// 更新對話傳送
	public static boolean dbUpdateTalkSend(Context context, String myId, String currentDate, boolean chat_info)
	{
		// Sets SEND to 'Y' with the row filter of dbUpdateReadCount; chat_info true selects rows
		// with an empty NAME.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("SEND", "Y");
			
			if (chat_info)
			{
				flag = dbFriend.update("TALK", values, "(UPPER(ID)=?" + " OR " + "UPPER(SAY_ID)=?) AND NAME='' AND DATE_TIME=?",
						new String[] {myId.toUpperCase(), myId.toUpperCase(), currentDate});
			}
			else 
			{
				flag = dbFriend.update("TALK", values, "(UPPER(ID)=?" + " OR " + "UPPER(SAY_ID)=?) AND NAME <> '' AND DATE_TIME=?",
						new String[] {myId.toUpperCase(), myId.toUpperCase(), currentDate});
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}
	
	// 更新對話的伺服器時間
	public static boolean dbUpdateTalkServerDateTime(Context context, String myId, String mSayToId, String currentDate, 
			String updDateTime)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getWritableDatabase();
		
		int flag = -1;

		try
		{
			ContentValues values = new ContentValues();
			values.put("SERVER_DATE_TIME", updDateTime);
			
			// Matches rows at currentDate whose ID equals myId or whose SAY_ID equals mSayToId.
			// Once the date is set, dbQueryNotSendForAllTalk no longer returns them.
			flag = dbTalk.update("TALK", values, "(UPPER(ID)=?" + " OR " + "UPPER(SAY_ID)=?) AND DATE_TIME=?",
					new String[] {myId.toUpperCase(), mSayToId.toUpperCase(), currentDate});
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}
	
	// 修改消息 ID
	public static boolean dbUpdateTalkId(Context context, String oldId, String newId)
	{
		// Moves every TALK row of oldId to newId, stored uppercased; dbUpdateFriendId does the
		// same for FRIEND.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("ID", newId.toUpperCase());
			flag = dbTalk.update("TALK", values, "UPPER(ID)=?", new String[] {oldId.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbUpdateTalkId error:" + e.getMessage());
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}

	// 驗證圖片是否存在  
	public static boolean dbExistImage(Context context, String fileName)
	{
		boolean isExist = false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getReadableDatabase();
		
		// FILE_NAME is compared through UPPER here, so names stored in another casing are found
		// too.
		Cursor cursor = dbTalk.query("IMAGE", new String[] {"_ID"}, "UPPER(FILE_NAME)=?", 
				new String[] {fileName.toUpperCase()}, null, null, null);
		
		if (cursor == null) return false;
		
		try 
		{	  
	        if (cursor.getCount() <= 0) isExist = false;	      
	        else isExist = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbExistImage error=" + e.getMessage());
		}
		
		cursor.close();
		
		return isExist;
	}	
	
	// 驗證 Portrait 圖片是否存在  
	public static boolean dbExistImagePortrait(Context context, String id)
	{
		boolean isExist = false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getReadableDatabase();
		
		// dbUpdateFriendNamePhoto uses this check to keep a received portrait from being replaced
		// by a local photo.
		Cursor cursor = dbTalk.query("IMAGE", new String[] {"_ID"}, "UPPER(ID)=? AND UPPER(TYPE)=?", 
				new String[] {id.toUpperCase(), "PORTRAIT"}, null, null, null);
		
		if (cursor == null) return false;
		
		try 
		{	  
	        if (cursor.getCount() <= 0) isExist = false;	      
	        else isExist = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		cursor.close();
		
		return isExist;
	}	
	
	// 查詢資料表筆數
	public static int dbQueryTableCount(Context context, String tableName)
	{
		int count = -1;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getReadableDatabase();
		
		Cursor cursor = null;
		
		try
		{
			// tableName is concatenated into the SQL, so it must be a plain table name. Returns -1
			// if the query fails.
			cursor = dbTalk.rawQuery("SELECT COUNT(*) FROM " + tableName, null);
			
			if (cursor == null) return -1;
			
			if (cursor.moveToNext()) count = cursor.getInt(0);
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (cursor != null) cursor.close();
		
		return count;
	}
	
	//=================
	//    表情符號介面
	//=================
	// 驗證表情符號是否存在  
	public static boolean dbExistEmoticons(Context context, String kind)
	{		
		boolean isExist = false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		// kind is compared ignoring case.
		Cursor cursor = dbFriend.query("EMOTICONS", new String[] {"KIND"},
				"UPPER(KIND)=?", new String[] {kind.toUpperCase()}, null, null, null);
		
		if (cursor == null) return false;
		
		try 
		{	  
	        if (cursor.getCount() <= 0) isExist = false;	      
	        else isExist = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		cursor.close();
		
		return isExist;
	}
	
	// 新增表情符號
	public static long dbInsertEmoticons(Context context, String kind, String name, String download, int qty)
	{
		// -1 stands for both an existing kind and a failed insert; KIND is stored as given.
		if (dbExistEmoticons(context, kind)) return -1;

		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase db = helper.getWritableDatabase();
		
		try
		{
			ContentValues values = new ContentValues();	
			values.put("KIND", kind);	
			values.put("NAME", name);
			values.put("DOWNLOAD", download);
			values.put("NUMBER", qty);
			
			return db.insert("EMOTICONS", null, values);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbInsertEmoticons error");
			return -1;
		}
	}
	
	// 更新表情符號種類
	public static boolean dbUpdateEmoticons(Context context, String kind, String name, int number)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			// Name and number are always written together; the kind is matched ignoring case.
			ContentValues values = new ContentValues();
			values.put("NAME", name);
			values.put("NUMBER", number);
			
			flag = dbFriend.update("EMOTICONS", values, "UPPER(KIND)=?", 
					new String[] {kind.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}
	
	// 更新表情符號下載狀態
	public static boolean dbUpdateEmoticons(Context context, String kind, String download)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			// Only the download state changes; the kind is matched ignoring case.
			values.put("DOWNLOAD", download);
			
			flag = dbFriend.update("EMOTICONS", values, "UPPER(KIND)=?", 
					new String[] {kind.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}
	
	// 取得所有表情符號種類
	public static void dbQueryAllEmoticons(Context context, ArrayList<HashMap<String, Object>> tmpList, 
			String download, String order)
	{
		if (tmpList == null) return;
		
		tmpList.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = null;
		
		try
		{
			String mSQL = null;
			
			// download selects the filter: "" gives all rows, while "Y" or "N" in any case filters
			// on DOWNLOAD. The value reaches the SQL text only after that check. order is appended
			// only when it is ASC or DESC.
			if (download.length() == 0)
			{
				mSQL = "SELECT KIND,NAME,DOWNLOAD,NUMBER FROM EMOTICONS";
			}
			else {
				if (download.equalsIgnoreCase("Y") || download.equalsIgnoreCase("N"))
				{
					mSQL = "SELECT KIND,NAME,DOWNLOAD,NUMBER FROM EMOTICONS WHERE " +
							"DOWNLOAD='" + download + "'";
				}											
			}
			
			if (order.equalsIgnoreCase("ASC") || order.equalsIgnoreCase("DESC")) mSQL += " ORDER BY KIND " + order;
			
			cursor = dbFriend.rawQuery(mSQL, null);
			
			if (cursor == null) return;
			
			while (cursor.moveToNext())
			{
				HashMap<String, Object> mData = new HashMap<String, Object>();
				mData.put("KIND", cursor.getString(0));
				mData.put("NAME", cursor.getString(1));
				mData.put("DOWNLOAD", cursor.getString(2));
				mData.put("NUMBER", cursor.getInt(3));	
				// FILE_NAME is built, not read: kind "abc" gives "emoticons_abc_1.png".
				mData.put("FILE_NAME", "emoticons_" + cursor.getString(0) + "_1.png");
				tmpList.add(mData);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if (cursor != null) cursor.close();
	}
	
	// 更新群組成員對外名稱
	public static boolean dbUpdateGroupMemberAnonymous(Context context, String groupId, String memberEmail, String anonymous)
	{
		// Guarded by dbExistMember; dbQueryGroupMember reads the value back as ANONYMOUS.
		if (!dbExistMember(context, groupId, memberEmail)) return false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("ANONYMOUS", anonymous);			
			flag = dbFriend.update("MEMBER", values, "UPPER(GROUP_ID)=? AND UPPER(EMAIL_ID)=?", 
					new String[] {groupId.toUpperCase(), memberEmail.toUpperCase()});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}

		if (flag > 0) return true;
		else return false;
	}
	
	//===============
	//   群組成員介面	
	//===============	
	// 驗證群組成員是否存在  
	public static boolean dbExistMember(Context context, String groupId, String emailId)
	{		
		// Group and member are both compared ignoring case. This is the guard used by the MEMBER
		// update methods and by dbInsertGroupMember.
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbFriend = helper.getReadableDatabase();
		
		Cursor cursor = dbFriend.query("MEMBER", new String[] {"GROUP_ID"},
				"UPPER(GROUP_ID)=? AND UPPER(EMAIL_ID)=?", new String[] {groupId.toUpperCase(), emailId.toUpperCase()}, null, null, null);
		
		if (cursor == null) return false;
		
		boolean isExist = false;
		
		try 
		{	  
	        if (cursor.getCount() <= 0) isExist = false;	      
	        else isExist = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbExistMember error:" + e.getMessage());
		}
		
		cursor.close();
		
		return isExist;
	}
	
	// 刪除群組成員資訊
	public static long dbDeleteGroupMember(Context context, String groupId, String emailId)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getWritableDatabase();
		
		try
		{
			// A blank or whitespace-only emailId removes every member of the group.
			if (emailId.trim().length() == 0)
			{
				return dbTalk.delete("MEMBER", "UPPER(GROUP_ID)=?", 
						new String[] {groupId.toUpperCase()});
			}
			else 
			{
				return dbTalk.delete("MEMBER", "UPPER(GROUP_ID)=? AND UPPER(EMAIL_ID)=?", 
						new String[] {groupId.toUpperCase(), emailId.toUpperCase()});
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return 0;
		}		
	}
	
	// 刪除群組工單資訊
	public static long dbDeleteGroupWork(Context context, String targetId, String groupId, String workId, String workCode)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getWritableDatabase();
		
		try
		{
			// An empty workId drops the WORK_ID condition, so all rows with that target, group and
			// code are deleted.
			if (workId.length() > 0)
			{
				return dbTalk.delete("GROUP_WORK", "UPPER(TARGET_ID)=? AND UPPER(GROUP_ID)=? AND UPPER(WORK_ID)=? AND WORK_CODE=?",
						new String[] {targetId.toUpperCase(), groupId.toUpperCase(), workId.toUpperCase(), workCode});
			}
			else 
			{
				return dbTalk.delete("GROUP_WORK", "UPPER(TARGET_ID)=? AND UPPER(GROUP_ID)=? AND WORK_CODE=?",
						new String[] {targetId.toUpperCase(), groupId.toUpperCase(), workCode});
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return 0;
		}		
	}
	
	// 刪除群組對話資訊
	public static long dbDeleteGroupTalk(Context context, String targetId, String groupId, String dateTime)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getWritableDatabase();
		
		try
		{
			// Removes one queued row per (target, group, time). Returns the number deleted, or 0
			// on error.
			return dbTalk.delete("GROUP_TALK", "UPPER(TARGET_ID)=? AND UPPER(GROUP_ID)=? AND DATE_TIME=?",
						new String[] {targetId.toUpperCase(), groupId.toUpperCase(), dateTime});
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return 0;
		}		
	}
	
	//===============
	//   對話清除介面	
	//===============
	// 刪除指定時間之前的對話
	public static long dbDeleteTalk(Context context, String id, String dateTime)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getWritableDatabase();
		
		try
		{
			// Deletes rows of one ID older than dateTime by string order; a row at exactly that
			// time is kept.
			return dbTalk.delete("TALK", "UPPER(ID)=? AND DATE_TIME<?", 
					new String[] {id.toUpperCase(), dateTime});
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return 0;
		}
	}
	
	// 刪除對話(以天數計算), type = CHAT, INFO 或 BROADCAST
	public static long dbDeleteTalkDays(Context context, String type, String dateTime)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getWritableDatabase();
		
		long flag = 0;
		
		try
		{
			// TALK is split three ways: CHAT is everything except the 'ORACLE' and '廣播' IDs, INFO
			// is only 'ORACLE', and BROADCAST is only '廣播'. Any other type deletes nothing and
			// returns 0.
			if (type.equalsIgnoreCase("CHAT")) {
				flag = dbTalk.delete("TALK", "UPPER(ID) != 'ORACLE' AND ID != '廣播' AND DATE_TIME < ?", new String[] {dateTime});
			}
			else if (type.equalsIgnoreCase("INFO")) {
				flag = dbTalk.delete("TALK", "UPPER(ID) = 'ORACLE' AND DATE_TIME < ?", new String[] {dateTime});
			}
			else if (type.equalsIgnoreCase("BROADCAST")) {
				flag = dbTalk.delete("TALK", "ID = '廣播' AND DATE_TIME < ?", new String[] {dateTime});
			}
			else return flag;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return flag;
	}
	
	//===============
	//   對應檔案介面	
	//===============
	// 刪除對應檔案
	public static long dbDeleteMapFile(Context context, String onlyName)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getWritableDatabase();
		
		try
		{
			return dbTalk.delete("MAP_FILE", "UPPER(ONLY_NAME)=?", new String[] {onlyName.toUpperCase()});
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return 0;
		}
	}
	
	// 新增對應檔案 (先刪除舊資料)
	public static long dbInsertMapFile(Context context, String onlyName, String sourceName, String sourceLength, String load)
	{
		// Deletes first, so the new mapping replaces any existing one with the same ONLY_NAME,
		// ignoring case.
		dbDeleteMapFile(context, onlyName);
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase db = helper.getWritableDatabase();
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("ONLY_NAME", onlyName);
			values.put("SOURCE_NAME", sourceName);
			values.put("SOURCE_LENGTH", sourceLength);
			values.put("LOAD", load);
			
			return db.insert("MAP_FILE", null, values);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", "dbInsertMapFile error:" + e.getMessage());
			return -1;
		}
	}
	
	// 查詢對應檔案
	public static boolean dbQueryMapFile(Context context, String onlyName, HashMap<String, String> mData)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getReadableDatabase();
		
		// Only the first matching row is copied; SOURCE_LENGTH is read as text.
		Cursor cursor = dbTalk.query("MAP_FILE", new String[] {"SOURCE_NAME", "SOURCE_LENGTH", "LOAD"}, 
				"UPPER(ONLY_NAME) = ?", new String[] {onlyName.toUpperCase()}, null, null, null);
		
		if (cursor == null) return false;
		
		boolean isQuery = false;
		
		try
		{
			if (cursor.moveToNext())
			{
				mData.put("SOURCE_NAME", cursor.getString(0));
				mData.put("SOURCE_LENGTH", cursor.getString(1));
				mData.put("LOAD", cursor.getString(2));
				
				isQuery = true;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		cursor.close();
		
		return isQuery;
	}
	
	// 查詢對應檔案的原始名稱
	public static String dbQuerySourceNameByMapFile(Context context, String onlyName)
	{
		// Returns "" when no mapping exists or on error.
		String sourceName = "";
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbTalk = helper.getReadableDatabase();
		
		Cursor cursor = null;
		
		try
		{
			cursor = dbTalk.query("MAP_FILE", new String[] {"SOURCE_NAME"}, "UPPER(ONLY_NAME) = ?", 
					new String[] {onlyName.toUpperCase()}, null, null, null);
			
			if (cursor == null) return "";
			
			if (cursor.moveToNext()) sourceName = cursor.getString(0);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		if (cursor != null) cursor.close();
		
		return sourceName;
	}
	
	//===============
	//   訊印資料介面	
	//===============
	// 取得所有訊印資料
	public static void dbQueryAllInfo(Context context, ArrayList<HashMap<String, String>> infoList)
	{
		// Reads INFO rows, TO_RECEIVE first and then the newest DATE_TIME. NAME is copied under
		// both NAME and TALK_NAME.
		infoList.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbInfo = helper.getReadableDatabase();
		
		Cursor cursor = null;
		
		try
		{
			cursor = dbInfo.rawQuery("SELECT ID,NAME,DATE_TIME,TALK,IS_READ,TO_RECEIVE FROM INFO " +
					"ORDER BY TO_RECEIVE DESC,DATE_TIME DESC", null);
			
			if (cursor == null) return;
			
			SimpleDateFormat timeFormat = new SimpleDateFormat("a hh:mm");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");		
			SimpleDateFormat compareFormat = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat fullFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			Date gmtTime = new Date();
			
			// Read once per call, as in dbQueryAllChats.
			String GMT = PreferenceForLink.getServerGMT(context);
			
			while (cursor.moveToNext())
			{
				// 單筆失敗時略過該筆
				try
				{
					String serverDate = cursor.getString(2);
					
					if (serverDate == null || serverDate.length() == 0) continue;
					
					String currentDate = Utl.GMT2GMT(serverDate, GMT);
					gmtTime = fullFormat.parse(currentDate);
					
					HashMap<String, String> mData = new HashMap<String, String>();
					mData.put("ID", cursor.getString(0));
					mData.put("NAME", cursor.getString(1));
					mData.put("TALK_NAME", cursor.getString(1));
					mData.put("TALK", cursor.getString(3));
					mData.put("IS_READ", Integer.toString(cursor.getInt(4)));
					mData.put("TO_RECEIVE", Integer.toString(cursor.getInt(5)));
					
					// Same today-or-earlier display rule as dbQueryAllChats.
					if (compareFormat.format(new Date()).compareTo(currentDate.substring(0,8)) == 0) {
						mData.put("DATE_TIME", timeFormat.format(gmtTime));
					}
					else {
						mData.put("DATE_TIME", dateFormat.format(gmtTime));
					}
					
					infoList.add(mData);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					Log.v("NKGonLineDBUtl", e.getMessage());
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", e.getMessage());
		}
		
		if (cursor != null) cursor.close();
	}
	
	// 取得所有訊印資料 (模糊搜尋)
	public static void dbQueryAllInfo(Context context, ArrayList<HashMap<String, String>> infoList, String search)
	{
		infoList.clear();
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbInfo = helper.getReadableDatabase();
		
		// Matches NAME or TALK containing search. Sorting is by DATE_TIME only, so TO_RECEIVE
		// doesn't group the rows as it does in the other overload.
		String mSQL = "SELECT ID,NAME,DATE_TIME,TALK,IS_READ,TO_RECEIVE FROM INFO WHERE UPPER(NAME) LIKE ? " +
				"OR UPPER(TALK) LIKE ? ORDER BY DATE_TIME DESC";
		String like = "%" + search.toUpperCase() + "%";
		
		Cursor cursor = null;
		
		try
		{
			cursor = dbInfo.rawQuery(mSQL, new String[] {like, like});
			
			if (cursor == null) return;
			
			SimpleDateFormat timeFormat = new SimpleDateFormat("a hh:mm");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");		
			SimpleDateFormat compareFormat = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat fullFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			Date gmtTime = new Date();
			
			while (cursor.moveToNext())
			{
				// 單筆失敗時略過該筆
				try
				{
					String serverDate = cursor.getString(2);
					
					if (serverDate == null || serverDate.length() == 0) continue;
					
					// Here the server GMT setting is read again for each row.
					String currentDate = Utl.GMT2GMT(serverDate, PreferenceForLink.getServerGMT(context));
					gmtTime = fullFormat.parse(currentDate);
					
					HashMap<String, String> mData = new HashMap<String, String>();
					mData.put("ID", cursor.getString(0));
					mData.put("NAME", cursor.getString(1));
					mData.put("TALK_NAME", cursor.getString(1));
					mData.put("TALK", cursor.getString(3));
					mData.put("IS_READ", Integer.toString(cursor.getInt(4)));
					mData.put("TO_RECEIVE", Integer.toString(cursor.getInt(5)));
					
					if (compareFormat.format(new Date()).compareTo(currentDate.substring(0,8)) == 0) {
						mData.put("DATE_TIME", timeFormat.format(gmtTime));
					}
					else {
						mData.put("DATE_TIME", dateFormat.format(gmtTime));
					}
					
					infoList.add(mData);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					Log.v("NKGonLineDBUtl", e.getMessage());
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("NKGonLineDBUtl", e.getMessage());
		}
		
		if (cursor != null) cursor.close();
	}
	
	// 新增訊印資料 (已存在則更新)
	public static long dbInsertInfo(Context context, String id, String name, String dateTime, String talk)
	{
		// For an existing (ID, NAME) pair, dbUpdateInfo runs instead and -1 is returned whatever
		// it did.
		if (dbExistInfo(context, id, name)) {
			dbUpdateInfo(context, id, name, dateTime, talk);
			return -1;
		}
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase db = helper.getWritableDatabase();
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("ID", id);
			values.put("NAME", name);
			values.put("DATE_TIME", dateTime);
			values.put("TALK", talk);
			values.put("IS_READ", 0);
			// true is bound as 1; dbUpdateInfoToReceive can change it later. New rows start
			// unread.
			values.put("TO_RECEIVE", true);
			
			return db.insert("INFO", null, values);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return -1;
		}
	}
	
	// 驗證訊印資料是否存在
	public static boolean dbExistInfo(Context context, String id, String name)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbInfo = helper.getReadableDatabase();
		
		Cursor cursor = dbInfo.query("INFO", new String[] {"ID"},
				"UPPER(ID)=? AND UPPER(NAME)=?", new String[] {id.toUpperCase(), name.toUpperCase()}, null, null, null);
		
		if (cursor == null) return false;
		
		boolean isExist = false;
		
		try 
		{	  
	        if (cursor.getCount() <= 0) isExist = false;	      
	        else isExist = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		cursor.close();
		
		return isExist;
	}
	
	// 更新訊印資料 (只更新較新的資料)
	public static boolean dbUpdateInfo(Context context, String id, String name, String dateTime, String talk)
	{
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbInfo = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("DATE_TIME", dateTime);
			values.put("TALK", talk);
			values.put("IS_READ", 0);
			
			// DATE_TIME <= ? keeps the newest message. An incoming time earlier than the stored
			// one matches no row and returns false; an equal time overwrites. IS_READ is reset to
			// 0.
			flag = dbInfo.update("INFO", values, "UPPER(ID)=? AND UPPER(NAME)=? AND DATE_TIME <= ?", 
					new String[] {id.toUpperCase(), name.toUpperCase(), dateTime});
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		
		if (flag > 0) return true;
		else return false;
	}
	
	// 更新訊印資料已讀
	public static boolean dbUpdateInfoIsRead(Context context, String id, String name)
	{
		// Sets IS_READ to 1 for an existing pair; returns false for an unknown pair.
		if (!dbExistInfo(context, id, name)) return false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbInfo = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("IS_READ", 1);
			
			flag = dbInfo.update("INFO", values, "UPPER(ID)=? AND UPPER(NAME)=?", 
					new String[] {id.toUpperCase(), name.toUpperCase()});
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		
		if (flag > 0) return true;
		else return false;
	}
	
	// 更新訊印資料是否接收 (同時設為已讀)
	public static boolean dbUpdateInfoToReceive(Context context, String id, String name, boolean toReceive)
	{
		// Also marks the row read. toReceive is bound as 1 or 0 and comes first in
		// dbQueryAllInfo's ORDER BY.
		if (!dbExistInfo(context, id, name)) return false;
		
		final NKGonLineDB helper = NKGonLineDB.getInstance(context);
		final SQLiteDatabase dbInfo = helper.getWritableDatabase();
		
		int flag = -1;
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("IS_READ", 1);
			values.put("TO_RECEIVE", toReceive);
			
			flag = dbInfo.update("INFO", values, "UPPER(ID)=? AND UPPER(NAME)=?", 
					new String[] {id.toUpperCase(), name.toUpperCase()});
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		
		if (flag > 0) return true;
		else return false;
	}
	
}

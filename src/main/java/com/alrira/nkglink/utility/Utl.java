/*
 * Collects static Android helpers for a chat app. They read device contacts, the call log and
 * accounts into lists of string maps, check connectivity, and build the storage directory tree and
 * upload file names. They also decode, crop, rotate and recompress images from files or the
 * MediaStore, and drive recording, playback, badges, sharing and permission requests. Nearly every
 * method catches its own exceptions, prints them and returns a sentinel such as false, null, "",
 * -1 or 0 instead of throwing. List-filling methods append to a list the caller owns, some after
 * clearing it, and storage-dependent methods use external storage and the external MediaStore
 * table when mounted, otherwise the app files directory and the internal table.
 */
package com.alrira.nkglink.utility;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.alrira.nkglink.R;
import com.alrira.nkglink.SocketService;
import com.alrira.nkglink.data.NKGonLineDBUtl;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no fields, so no state survives between calls. The methods that start activities for
 * results, show the uninstall dialog or request permissions cast the Context to Activity, so
 * callers must pass one there.
 */
public class Utl {

    /**
     * Returns true only when GoogleApiAvailability reports SUCCESS. Every other status code, such
     * as an absent or out-of-date Play services install, gives false, and so does any exception.
     * The user is not prompted to resolve the problem.
     */
    public static boolean checkPlayServices(Context context) {
        boolean mbResult = false;
        try {
            GoogleApiAvailability ga = GoogleApiAvailability.getInstance();
            int resultCode = ga.isGooglePlayServicesAvailable(context);
            if (resultCode == ConnectionResult.SUCCESS)
                mbResult = true;
            else
                mbResult = false;
            return mbResult;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return mbResult;
    }

    /**
     * Returns a new ARGB_8888 bitmap the same size as source, with pixels outside the inscribed
     * oval left transparent. For a non-square source, such as 200x100, the mask is an ellipse, not
     * a circle. The source is not recycled here, so its owner still manages it.
     */
    public static Bitmap getCircleBitmap(Bitmap source)
    {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
        final RectF rectF = new RectF(rect);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // The order of the two draws matters. SRC_IN keeps source pixels only where the
        // destination already has alpha, so the oval must be on the canvas before the bitmap is
        // drawn over it.
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The null source rect with rectF stretches the whole source onto the full output, and the
        // antialiased paint softens the mask edge.
        canvas.drawBitmap(source, null, rectF, paint);

        return output;
    }

    /**
     * Walks the contacts table from its last row towards its first. For each contact with an id
     * and display name, it adds one map per non-empty email address other than the user's own,
     * with keys PHONE_ID, NAME, EMAIL and empty COUNTRY_CODE and MOBILE, so a contact with three
     * addresses yields three entries. When pbFetchPortrait is true and pPortraitList is non-null,
     * one bitmap is appended per added entry, keeping both lists index-aligned if they were
     * aligned on entry. Results are appended and never cleared.
     */
    public static void getFriendsFromTel(Context ctx, ArrayList<HashMap<String, String>> pList, ArrayList<Bitmap> pPortraitList, boolean pbFetchPortrait)
    {
        // The placeholder portrait is decoded once, and the same Bitmap instance is appended for
        // every contact without a photo. Recycling one of those entries would therefore affect all
        // of them.
        int liID = ctx.getResources().getIdentifier(ctx.getPackageName() + ":drawable/ic_action_person", null, null);
        Bitmap loDefaultBitmap = BitmapFactory.decodeResource(ctx.getResources(), liID);

        ContentResolver cr = ctx.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        if (cur == null)
            return;

        try {
            int lnameIndex = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int liIdIndex = cur.getColumnIndex(ContactsContract.Contacts._ID);

            if (cur.getCount() == 0)
            {
                cur.close();
                return;
            }

            HashMap <String, String> loIdName = new HashMap <String, String> ();
            // The signed-in id is stored under key "ID". Addresses equal to it, ignoring case, are
            // skipped so the user is not listed as their own friend.
            PreferenceForLink.getSelfIdName(ctx, loIdName);
            String lsMyLinkEmail = loIdName.get("ID");

            int liCount = 0;
            // Iteration runs backwards with moveToLast and moveToPrevious. The do-while depends on
            // the zero-count check above, because on an empty cursor the first getString would
            // throw.
            cur.moveToLast();
            do
            {
                // The counter increases before the test and counts every contact row, including
                // rows skipped below, so at most 1000 rows are examined and the 1001st ends the
                // walk. A continue inside a do-while still evaluates moveToPrevious, so skipped
                // rows advance the cursor.
                if (++liCount > 1000) // 最多1000人
                    break;

                String lsPhoneId = cur.getString(liIdIndex);
                String lsName= cur.getString(lnameIndex);

                // 沒有ID || 沒有姓名
                if ((lsPhoneId == null) || (lsName == null))
                    continue;

                // The contact id is concatenated into the selection. It comes from the contacts
                // table _ID column, so it is numeric text.
                Cursor loEmail = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + lsPhoneId, null, null);

                if (loEmail == null)
                    continue;

                // A contact with no email rows adds nothing. Its email cursor is closed here and
                // the walk moves on.
                if (loEmail.getCount() == 0)
                    loEmail.close();
                else {
                    while (loEmail.moveToNext()) {
                        // Rows with a null or empty address, or with the user's own address, are
                        // skipped one at a time. Other addresses of the same contact are still
                        // added.
                        String lsEmail = loEmail.getString(loEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        // 沒有EMail || 是自己 => 不加入
                        if ((lsEmail == null) || (lsEmail.length() == 0) || lsEmail.equalsIgnoreCase(lsMyLinkEmail))
                            continue;

                        HashMap<String, String> loPhone = new HashMap<String, String>();
                        loPhone.put("PHONE_ID", lsPhoneId);
                        loPhone.put("NAME", lsName);
                        loPhone.put("EMAIL", lsEmail);
                        loPhone.put("COUNTRY_CODE", "");
                        loPhone.put("MOBILE", "");

                        // 加入連絡人名單
                        pList.add(loPhone);

                        // 是否加頭像資料
                        if (pbFetchPortrait && (pPortraitList != null))
                        {
                            Bitmap loPortrait;
                            // getFriendPhoto runs two more provider queries per added entry, so
                            // fetching portraits multiplies the provider calls. A null result
                            // means no photo and is replaced by the shared placeholder.
                            loPortrait = getFriendPhoto(cr, lsPhoneId);
                            // 無頭像 => 預設頭像
                            if (loPortrait == null)
                                pPortraitList.add(loDefaultBitmap);
                            else
                                pPortraitList.add(loPortrait);
                        }

                    }
                    loEmail.close();
                }
            } while (cur.moveToPrevious());

        } catch (Exception e) {
            // An exception stops the walk but keeps every entry already appended. The contacts
            // cursor is still closed after the catch.
            e.printStackTrace();
        }
        cur.close();
    }

    /**
     * Contacts-only variant: it passes a null portrait list and false, so no photo queries run.
     */
    public static void getFriendsFromTel(Context ctx, ArrayList<HashMap<String, String>> pList)
    {
        getFriendsFromTel(ctx, pList, null, false);
    }

    /**
     * Returns the DATA of the first email row whose numeric TYPE equals liType. When liType is -1
     * it returns the first row with any TYPE, and it returns "" when nothing matches. Rows whose
     * TYPE is null are skipped even in the -1 case.
     */
    private static String getFriendsEmail(ContentResolver cr, String lsPhoneId, int liType)
    {
        String lsEmail = "";

        Cursor loEmail = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + lsPhoneId, null, null);

        if (loEmail == null)
            return lsEmail;

        try {
            while (loEmail.moveToNext()) {
                String lsType = loEmail.getString(loEmail
                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                // 沒有類型
                if (lsType == null)
                    continue;

                // A non-numeric TYPE throws NumberFormatException here. The catch closes the
                // cursor and the method returns what was found so far, which is still "".
                int liTemp = Integer.valueOf(lsType).intValue();

                if ((liTemp == liType) || (liType == -1))
                {
                    lsEmail = loEmail
                            .getString(loEmail
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    break;
                }
            }

            loEmail.close();
        } catch (Exception e) {
            e.printStackTrace();
            loEmail.close();
        }

        return lsEmail;
    }

    /**
     * Builds the mobile-number friend list. Contacts are walked last to first with the same
     * 1000-row cap as getFriendsFromTel, and each contact's phone rows are filtered to mobile,
     * work-mobile and main types. Numbers are normalised, and each new number becomes a map with
     * PHONE_ID, NAME, MOBILE, an empty EMAIL and COUNTRY_CODE. Results are appended to pList
     * without clearing it.
     */
    public static void getFriendsPhoneFromTel(Context ctx, ArrayList<HashMap<String, String>> pList)
    {
        ContentResolver cr = ctx.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        if (cur == null)
            return;

        try {
            int lnameIndex = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int liIdIndex = cur.getColumnIndex(ContactsContract.Contacts._ID);

            if (cur.getCount() == 0)
            {
                cur.close();
                return;
            }

            // The SIM country code is read once per call and attached to every short number. It is
            // "" when no SIM country is available or no resource entry matches.
            String lsCountryCode = getCountryCode(ctx);
            int liCount = 0;
            cur.moveToLast();
            do
            {
                if (++liCount > 1000) // 最多1000人
                    break;

                String lsPhoneId = cur.getString(liIdIndex);
                String lsName= cur.getString(lnameIndex);

                // 沒有ID || 沒有姓名
                if ((lsPhoneId == null) || (lsName == null))
                    continue;

                // Strips the suffixes "/1" through "/5" wherever they occur in the display name,
                // so "Name/2" is stored as "Name".
                for (int i = 1; i <= 5; i++) {
                    lsName = lsName.replace("/" + i, "");
                }

                Cursor loPhone= cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + lsPhoneId, null, null);

                if (loPhone == null)
                    continue;

                if (loPhone.getCount() == 0)
                    loPhone.close();
                else {
                    while (loPhone.moveToNext()) {
                        // A row whose TYPE is null bypasses the type filter and is treated like a
                        // mobile number. Rows of other known types, such as home or fax, are
                        // skipped.
                        String lsType = loPhone.getString(loPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        if (lsType != null) {
                            int liTemp = Integer.valueOf(lsType);
                            if ((liTemp != ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) &&
                                    (liTemp != ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) &&
                                    (liTemp != ContactsContract.CommonDataKinds.Phone.TYPE_MAIN)) // 不是行動電話
                                continue; // 換下一筆資料
                        }

                        String lsMobile = loPhone.getString(loPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // 沒有電話 => 不加入
                        if (lsMobile == null)
                            continue;

                        // Normalisation order matters. Separators are removed first, so "+886
                        // 912-345-678" becomes "+886912345678". The "+8869" prefix then becomes
                        // "09", giving "0912345678". Any remaining "+" is dropped, so other
                        // international numbers keep their digits: "+441234567890" becomes
                        // "441234567890".
                        lsMobile = lsMobile.replace(" ", "");
                        lsMobile = lsMobile.replace("-", "");
                        lsMobile = lsMobile.replace("(", "");
                        lsMobile = lsMobile.replace(")", "");
                        lsMobile = lsMobile.replace("+8869", "09");
                        lsMobile = lsMobile.replace("+", "");

                        // 非手機號碼 => 不加入(市內電話是0開頭)
                        if (lsMobile.length() < 10)
                            continue;
                        // Numbers under 10 characters are dropped, and of the rest a leading 0
                        // must be followed by 9. "0912345678" is kept and "0223456789" is dropped.
                        // "441234567890" is kept because it does not start with 0.
                        if (lsMobile.substring(0, 1).equals("0")) { // 0開頭
                            if (!lsMobile.substring(0, 2).equals("09")) // 不是09開頭
                                continue;
                        }

                        // indexOf below compares maps by content, since HashMap.equals compares
                        // entries, so a contact listing the same number twice, say as mobile and
                        // main, is added once. A number longer than 11 characters is taken to
                        // carry its own international prefix and gets an empty COUNTRY_CODE. For
                        // example, "0912345678" (10 characters) gets the SIM code, while
                        // "441234567890" (12 characters) gets "".
                        HashMap<String, String> loContact = new HashMap<String, String>();
                        loContact.put("PHONE_ID", lsPhoneId);
                        loContact.put("NAME", lsName);
                        loContact.put("MOBILE", lsMobile);
                        loContact.put("EMAIL", "");
                        // 萬國碼 => 不補
                        if (lsMobile.length() > 11)
                            loContact.put("COUNTRY_CODE", "");
                        else
                            loContact.put("COUNTRY_CODE", lsCountryCode);
                        // 加入手機聯絡人名單
                        if (pList.indexOf(loContact) < 0)
                            pList.add(loContact);
                    }

                    loPhone.close();
                }
            } while (cur.moveToPrevious());
            // On success the cursor is closed inside the try. On failure the catch closes it and
            // logs, keeping the entries already appended.
            cur.close();

        } catch (Exception e) {
            e.printStackTrace();
            cur.close();
            Log.v("Utl", "getFriendsPhoneFromTel error :" + e.getMessage());
        }
    }

    /**
     * Adds call-log numbers that have no cached contact name, walking from the last row back with
     * a 500-row cap and applying the same normalisation and filters as getFriendsPhoneFromTel.
     * Each entry has an empty PHONE_ID, NAME and EMAIL, so repeated calls to one number collapse
     * into a single map. A number already added from contacts is not matched, because its PHONE_ID
     * and NAME differ.
     */
    public static void getCallNumber(Context ctx, ArrayList <HashMap<String, String>> pList)
    {
        String lsCountryCode;

        Uri loUri = CallLog.Calls.CONTENT_URI;
        ContentResolver cr = ctx.getContentResolver();
        Cursor cur = cr.query(loUri,
                new String[] {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME}, null, null, null);
        if (cur == null)
            return;

        try {
            if (cur.getCount() == 0)
            {
                cur.close();
                return;
            }

            lsCountryCode = getCountryCode(ctx);
            int liCount = 0;
            cur.moveToLast();
            do
            {
                if (++liCount > 500) // 最多500筆
                    break;

                // Column 0 is NUMBER and column 1 is CACHED_NAME, fixed by the projection order
                // passed to the query.
                String lsMobile= cur.getString(0);
                String lsName = cur.getString(1);

                // A non-null cached name means the call log linked the number to a saved contact,
                // so this row adds nothing.
                if (lsName != null) // 已在手機聯絡人名單中 => 不處理
                    continue;

                if (lsMobile == null) // 沒電話號碼 => 不處理
                    continue;

                lsMobile = lsMobile.replace(" ", "");
                lsMobile = lsMobile.replace("-", "");
                lsMobile = lsMobile.replace("(", "");
                lsMobile = lsMobile.replace(")", "");
                lsMobile = lsMobile.replace("+8869", "09");
                lsMobile = lsMobile.replace("+", "");

                // 非手機號碼 => 不加入(市內電話是0開頭)
                if (lsMobile.length() < 10)
                    continue;
                if (lsMobile.substring(0, 1).equals("0")) { // 0開頭
                    if (!lsMobile.substring(0, 2).equals("09")) // 不是09開頭
                        continue;
                }

                HashMap<String, String> loContact = new HashMap<String, String>();
                loContact.put("PHONE_ID", "");
                loContact.put("NAME", "");
                loContact.put("MOBILE", lsMobile);
                loContact.put("EMAIL", "");
                // 萬國碼 => 不補
                if (lsMobile.length() > 11)
                    loContact.put("COUNTRY_CODE", "");
                else
                    loContact.put("COUNTRY_CODE", lsCountryCode);
                // 加入手機聯絡人名單
                if (pList.indexOf(loContact) < 0)
                    pList.add(loContact);
            } while (cur.moveToPrevious());
            cur.close();

        } catch (Exception e) {
            e.printStackTrace();
            cur.close();
            Log.v("Utl", "getCallNumber error :" + e.getMessage());
        }
    }

    /**
     * Fetches a contact's raw photo bytes in two steps. The contact row gives PHOTO_ID, then the
     * Data row with that _ID gives the PHOTO blob. Returns null for an empty id, a null cursor, an
     * empty second result or an exception during the blob read.
     */
    public static byte [] getFriendPhotoBlob(ContentResolver cr, String lsPhoneId)
    {
        if ((lsPhoneId == null) || (lsPhoneId.length() == 0))
            return null;

        Cursor loCur;
        loCur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null,
                ContactsContract.Contacts._ID + " = " + lsPhoneId, null, null);

        if (loCur == null)
            return null;

        if (loCur.getCount() > 0)
            loCur.moveToFirst();

        int iPhotoIdIndex = loCur
                .getColumnIndex(ContactsContract.Contacts.PHOTO_ID);

        // A contact without a photo has a null PHOTO_ID, which turns the selection below into "_id
        // = null". In SQL that matches no row, so the count check returns null.
        String photoId = loCur.getString(iPhotoIdIndex);

        Cursor cursor = cr.query(
                ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
                ContactsContract.Data._ID + " = " + photoId, null, null);

        if (cursor == null) {
            loCur.close();
            return null;
        }

        try {
            // moveToFirst runs before the count check. On an empty cursor it just returns false,
            // and the count test below handles that case.
            cursor.moveToFirst(); // 這行可能會噴出例外

            if (cursor.getCount() == 0) {
                loCur.close();
                cursor.close();
                return null;
            }

            // The blob is read from column 0, the only column in the projection.
            byte[] photoBytes = cursor.getBlob(0);

            loCur.close();
            cursor.close();

            return photoBytes;

        } catch (Exception e) {
            e.printStackTrace();
            loCur.close();
            cursor.close();
            return null;
        }

    }

    // 抓得到頭像回傳 Bitmap，沒頭像回傳 null
    public static Bitmap getFriendPhoto(ContentResolver cr, String lsPhoneId)
    {
        // decodeByteArray returns null when the bytes are not a decodable image, so a null result
        // here means either no photo or an unreadable one.
        byte[] photoBytes = getFriendPhotoBlob(cr, lsPhoneId);

        if (photoBytes == null) {
            return null;
        } else {
            return BitmapFactory.decodeByteArray(photoBytes, 0,
                    photoBytes.length);
        }

    }

    /**
     * Returns the first device account whose name is a valid email address and whose uppercased
     * name contains any of the patterns, lowercased, or "" when none matches or the account query
     * fails. Patterns must be uppercase, because only the account name is uppercased and a
     * lowercase pattern would never match. Accounts are tried in the order AccountManager returns
     * them.
     */
    public static String getEmailId(Context ctx, String [] patterns) {
        AccountManager am = AccountManager.get(ctx);
        String lsEmail;

        try {
            for (Account account : am.getAccounts()) {
                String s = account.name;
                Pattern patt = Patterns.EMAIL_ADDRESS;
                if (patt.matcher(s).matches()) {
                    lsEmail = account.name.toUpperCase();
                    for (String pattern : patterns) {
                        // The first match wins across accounts and patterns. Every valid name
                        // contains "@", so the broad "@" pattern used as the last fallback accepts
                        // any of them.
                        if (lsEmail.contains(pattern))
                            return lsEmail.toLowerCase();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return "";
    }

    public static boolean checkEmailWithSystem(Context ctx, String psEmail)
    {
        // Returns true only when psEmail equals, ignoring case, the name of an account that looks
        // like an email address. A null or empty argument returns false before any account is
        // scanned.
        AccountManager am = AccountManager.get(ctx);

        if ((psEmail == null) || (psEmail.length() == 0))
            return false;

        try
        {

            for (Account account : am.getAccounts()) {
                String s = account.name;
                Pattern patt = Patterns.EMAIL_ADDRESS;
                if (patt.matcher(s).matches()) {

                    if (account.name.equalsIgnoreCase(psEmail))
                    {
                        return true;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Picks the user's address in three tiers: first an account in one of several fixed
     * organisation domains, then one in a single fixed mail domain, then any valid address. For
     * example, with only an address at an unlisted domain, the first two calls return "" and the
     * third, with pattern "@", returns it lowercased. A result of "" means no email-shaped account
     * exists.
     */
    public static String getEmailId(Context ctx)
    {
        String lsEmailId;
        // 先找公司郵箱
        lsEmailId = getEmailId(ctx, new String [ ] {"@ALRIRA", "@CALCOMP", "@CAL-COMP", "@KINPOGROUP", "@XYZPRINTING"});
        if (lsEmailId.length() == 0) // 再找GMail信箱
        {
            lsEmailId = getEmailId(ctx, new String [ ] {"@GMAIL"});
            if (lsEmailId.length() == 0) // 再找所有郵箱
            {
                lsEmailId = getEmailId(ctx, new String[]{"@"});
            }
        }
        return lsEmailId;
    }

    /**
     * Appends every email-shaped account name except psDefault, lowercased, skipping names already
     * in pList. Returns true even when nothing is added, and false only on an exception. Names are
     * compared in lowercase, so two accounts that differ only in case produce one entry.
     */
    public static boolean getAllEmailId(Context ctx, String psDefault, ArrayList <String> pList) {
        AccountManager am = AccountManager.get(ctx);

        try {
            for (Account account : am.getAccounts()) {
                String s = account.name;
                Pattern patt = Patterns.EMAIL_ADDRESS;
                if (patt.matcher(s).matches()) {
                    String lsEmail = account.name.toUpperCase();
                    if (!lsEmail.contains("@"))
                        continue;
                    if (lsEmail.equalsIgnoreCase(psDefault)) // 排除預設電子郵件名稱
                        continue;
                    if (pList.indexOf(lsEmail.toLowerCase()) < 0) // 沒加入郵件名稱名單
                        pList.add(lsEmail.toLowerCase()); // 加入郵件名稱名單
                }
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * True only for an active network that is both available and connected. A missing
     * ConnectivityManager or any other exception gives false.
     */
    public static boolean haveNet(Context ctx)
    {
        try
        {
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return (info != null && info.isAvailable() && info.isConnected());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * Checks only the type of the active network. Wifi or mobile returns true even while still
     * connecting, and any other type, such as ethernet, returns false.
     */
    public static boolean haveNet1(Context ctx)
    {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null) {
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    haveConnectedWifi = true;
                if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                    haveConnectedMobile = true;
            }
            return (haveConnectedWifi || haveConnectedMobile);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Same connectivity test as haveNet, but the active network must also be wifi. getWifiSSID and
     * getProxyHost depend on it.
     */
    public static boolean haveNetForWifi(Context ctx)
    {
        try
        {
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if ((info != null) && (info.isAvailable()) && (info.isConnected()) && (info.getType() == ConnectivityManager.TYPE_WIFI)) {
                return true;
            }
            else
                return false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * Marks every unread message of one conversation as read. For each unread row it records an
     * already-read row and bumps the read count, and for types TEXT, PHOTO, ILL, SOUND and FILE
     * only it also sends a read receipt through socketService. Returns false when socketService is
     * null or the thread is interrupted, and rows handled before an interruption stay marked.
     * Exceptions other than InterruptedException are not caught and reach the caller.
     */
    public static boolean sendAlreadyRead(Context ctx, String psEmailId, SocketService socketService, int piType)
    {
        ArrayList<HashMap<String, String>> loDataList;
        String lsEmailId;
        String lsDateTime;

        if (socketService == null)
            return false;

        try
        {

            loDataList = new ArrayList <HashMap<String, String>> ();
            // piType is passed through to the unread query and also decides which id is written
            // below.
            NKGonLineDBUtl.dbQueryNotReadForTalk(ctx, psEmailId, loDataList, piType);
            for (int i = 0; i < loDataList.size(); i++) {
                HashMap<String, String> loData = loDataList.get(i);
                lsDateTime = loData.get("DATE_TIME");
                // With piType 0 the read record and the receipt carry an empty id, while the
                // read-count update still receives psEmailId.
                if (piType == 0)
                    lsEmailId = "";
                else
                    lsEmailId = psEmailId;

                NKGonLineDBUtl.dbInsertAlreadyRead(ctx, lsEmailId, loData.get("SAY_ID"), lsDateTime);
                // 更新讀取次數
                NKGonLineDBUtl.dbUpdateReadCount(ctx, psEmailId, loData.get("SAY_ID"), lsDateTime, false, 1);

                boolean lbCheck;
                lbCheck = false;
                String lsType = loData.get("TYPE");
                if (lsType != null) {
                    // Types are compared ignoring case. A row with any other or null TYPE is still
                    // recorded as read locally, but no receipt is sent.
                    if ((lsType.compareToIgnoreCase("TEXT") == 0) ||
                            (lsType.compareToIgnoreCase("PHOTO") == 0) ||
                            (lsType.compareToIgnoreCase("ILL") == 0) ||
                            (lsType.compareToIgnoreCase("SOUND") == 0) ||
                            (lsType.compareToIgnoreCase("FILE") == 0))
                        lbCheck = true;
                }

                // 是訊息 => 傳送已讀訊息
                if (lbCheck)
                    socketService.sendLeadingCodeZH (lsEmailId, loData.get("SAY_ID"), lsDateTime);

                // The 10 ms pause runs once per unread row, so 200 unread messages block for at
                // least 2 seconds. This method should run off the main thread.
                Thread.sleep(10);
            }
            return true;

        }
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * File.length returns 0 for a missing file, so 0 means missing or empty. -1 comes only from an
     * exception, such as a null name.
     */
    public static long getFileLength(String psFileName)
    {
        File loFile;
        try {
            loFile = new File(psFileName);
            return loFile.length();
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    // 早期未在Link目錄下建立分類子目錄
    public static boolean getLinkFilePathOld(Context ctx, HashMap<String, String> psFilePath)
    {
        // Builds the older directory layout and stores paths in psFilePath under ROOT, IMAGE and
        // IMAGE_SEND. On external storage the tree is Link/Media/Link Image/Link Image Send at the
        // storage root. Otherwise it is Media/Link Image/Link Image Send under the app files
        // directory, which itself becomes ROOT. Returns false only on an exception; a directory
        // that could not be created is not reported.
        File loRoot;

        try
        {
            // 檢查 Link & 媒體 => 建立目錄 & 記錄在哈希表
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // 檢查 Link 路徑
                String lsPath = Environment.getExternalStorageDirectory().getPath() + "/Link";
                // mkdir creates a single level, so each parent is created before its child.
                // Reordering these blocks would make the deeper mkdir return false without any
                // error being reported.
                loRoot = new File(lsPath);
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                // 連結根目錄
                psFilePath.put("ROOT", lsPath);

                // 檢查 Link/Media 路徑
                lsPath = Environment.getExternalStorageDirectory().getPath() + "/Link/Media";
                loRoot = new File(lsPath);
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }

                // 申請 Link 圖片暫存目錄
                lsPath = Environment.getExternalStorageDirectory().getPath() + "/Link/Media/Link Image";
                loRoot = new File(lsPath);
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                // Link 圖片紀錄路徑
                psFilePath.put("IMAGE", Environment.getExternalStorageDirectory().getPath() + "/Link/Media/Link Image");

                // 申請 Link 發送圖片暫存目錄
                lsPath = Environment.getExternalStorageDirectory().getPath() + "/Link/Media/Link Image/Link Image Send";
                loRoot = new File(lsPath);
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                // 紀錄圖片發送路徑
                psFilePath.put("IMAGE_SEND", Environment.getExternalStorageDirectory().getPath() + "/Link/Media/Link Image/Link Image Send");
            }
            else
            {
                // 連結根目錄
                psFilePath.put("ROOT", ctx.getFilesDir().getPath());
                // The internal branch has no Link level and records only ROOT, IMAGE and
                // IMAGE_SEND.
                loRoot = new File(ctx.getFilesDir().getPath() + "/Media");
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }

                loRoot = new File(ctx.getFilesDir().getPath() + "/Media/Link Image");
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                // Link 圖片紀錄路徑
                psFilePath.put("IMAGE", ctx.getFilesDir().getPath() + "/Media/Link Image");

                // 申請 Link 發送圖片暫存目錄
                loRoot = new File(ctx.getFilesDir().getPath() + "/Media/Link Image/Link Image Send");
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                // 紀錄圖片發送路徑
                psFilePath.put("IMAGE_SEND", ctx.getFilesDir().getPath() + "/Media/Link Image/Link Image Send");
            }

            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    // 後期每一類檔案都建立分子目錄
    public static boolean getLinkFilePath(Context ctx, HashMap<String, String> psFilePath)
    {
        // Builds the current layout and records ROOT, IMAGE, IMAGE_SEND, SOUND, SOUND_SEND and
        // DOWNLOAD, plus Temp on external storage only. Callers reading "Temp" therefore get null
        // when external storage is not mounted. Existing directories are left as they are, so
        // repeated calls only refill the map. Returns false only on an exception.
        File loRoot;
        String lsPath;

        try
        {
            // 檢查 Link & 媒體 => 建立目錄 & 記錄在哈希表
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // 檢查 Link 路徑
                lsPath = Environment.getExternalStorageDirectory().getPath() + "/Link";
                loRoot = new File(lsPath);
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                // 連結根目錄
                psFilePath.put("ROOT", lsPath);

                // 檢查 Link/Media 路徑
                lsPath = Environment.getExternalStorageDirectory().getPath() + "/Link/Media";
                loRoot = new File(lsPath);
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }

                // Temp
                lsPath = Environment.getExternalStorageDirectory().getPath() + "/Link/Temp";
                // Temp sits beside Media under Link, not inside it.
                loRoot = new File(lsPath);
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                // Link 暫存路徑
                psFilePath.put("Temp", lsPath);

                // 申請 Link 圖片暫存目錄
                lsPath = Environment.getExternalStorageDirectory().getPath() + "/Link/Media/Link Image";
                // Link Image is created only as the parent of Link Image Send, and its own path is
                // not recorded. IMAGE points to Pictures/Link Image further down.
                loRoot = new File(lsPath);
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }

                // 申請 Link 發送圖片暫存目錄
                lsPath = Environment.getExternalStorageDirectory().getPath() + "/Link/Media/Link Image/Link Image Send";
                loRoot = new File(lsPath);
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                // 紀錄圖片發送路徑
                psFilePath.put("IMAGE_SEND", lsPath);

                // 申請 Link 發送語音暫存目錄
                lsPath = Environment.getExternalStorageDirectory().getPath() + "/Link/Media/Link Sound";
                loRoot = new File(lsPath);
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                // 紀錄語音路徑
                psFilePath.put("SOUND", lsPath);

                // 申請 Link 發送語音暫存目錄
                lsPath = Environment.getExternalStorageDirectory().getPath() + "/Link/Media/Link Sound/Link Sound Send";
                loRoot = new File(lsPath);
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                // 紀錄語音發送路徑
                psFilePath.put("SOUND_SEND", lsPath);

                // 申請 Link 圖片暫存目錄
                lsPath = Environment.getExternalStorageDirectory().getPath();
                // Pictures at the storage root is created first because mkdir on Pictures/Link
                // Image fails without its parent.
                loRoot = new File(lsPath + "/Pictures");
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                lsPath = Environment.getExternalStorageDirectory().getPath() + "/Pictures/Link Image";
                loRoot = new File(lsPath);
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                // Link 圖片紀錄路徑
                psFilePath.put("IMAGE", lsPath);

                // 申請 Link 下載檔案暫存目錄
                lsPath = Environment.getExternalStorageDirectory().getPath();
                lsPath = lsPath + "/Download";
                loRoot = new File(lsPath);
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                // Link 下載檔案路徑
                psFilePath.put("DOWNLOAD", lsPath);
            }
            else
            {
                // 連結根目錄
                lsPath = ctx.getFilesDir().getPath();
                // In the internal branch everything lives under the app files directory, which is
                // recorded as ROOT. There is no Link level and no Temp entry.
                psFilePath.put("ROOT", lsPath);

                loRoot = new File(lsPath + "/Media");
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }

                // 申請 Link 圖片暫存目錄
                loRoot = new File(lsPath + "/Media/Link Image");
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }

                // 申請 Link 發送圖片暫存目錄
                lsPath += "/Media/Link Image/Link Image Send";
                loRoot = new File(lsPath);
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                // 紀錄圖片發送路徑
                psFilePath.put("IMAGE_SEND", lsPath);

                // 申請 Link 發送語音暫存目錄
                lsPath = ctx.getFilesDir().getPath();
                lsPath = lsPath + "/Media/Link Sound";
                loRoot = new File(lsPath);
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                // 紀錄語音路徑
                psFilePath.put("SOUND", lsPath);

                // 申請 Link 發送語音暫存目錄
                lsPath += "/Link Sound Send";
                loRoot = new File(lsPath);
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                // 紀錄語音發送路徑
                psFilePath.put("SOUND_SEND", lsPath);

                // 申請 Link 圖片暫存目錄
                lsPath = ctx.getFilesDir().getPath();
                loRoot = new File(lsPath + "/Pictures");
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                lsPath += "/Pictures/Link Image";
                loRoot = new File(lsPath);
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                // Link 圖片紀錄路徑
                psFilePath.put("IMAGE", lsPath);

                // 申請 Link 下載檔案暫存目錄
                lsPath = ctx.getFilesDir().getPath();
                lsPath = lsPath + "/Download";
                loRoot = new File(lsPath);
                if (!loRoot.exists())
                {
                    loRoot.mkdir();
                }
                // Link 下載檔案路徑
                psFilePath.put("DOWNLOAD", lsPath);
            }

            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    // 取得檔案副檔名
    public static String getFileExt(String psFileName)
    {
        // Returns the text after the last dot, or "" for a null or dot-free name. Because split
        // drops trailing empty strings, "photo." gives "", "a.b.jpg" gives "jpg" and ".nomedia"
        // gives "nomedia". A dot in a directory name can leak in: "dir.v2/file" gives "v2/file".
        String[]                  ext;
        String                    lsExt;

        if (psFileName == null)
            return "";

        lsExt = "";
        ext = psFileName.split("\\.");
        if (ext.length > 1)
            lsExt = ext[ext.length - 1];

        return lsExt;
    }

    public static void getLinkFileName(Context ctx, String lsFilePath, String lsMobile, HashMap<String, String> hmTemp)
    {
        try
        {
            Date now = new Date();
            SimpleDateFormat sdfBuffer = new SimpleDateFormat("yyMMddHHmmss");

            // 時間-電話號碼.
            String lsTime = sdfBuffer.format(now);
            // 把 @ 換成 _ 且把 . 換成 _
            lsMobile = lsMobile.replace('@', '_').replace('.', '_');
            String lsExt = getFileExt(lsFilePath);
            // The dot is added only when an extension exists, so an extension-less path gives a
            // name with no trailing dot.
            if (lsExt.length() > 0)
                lsExt = "." + lsExt;
            hmTemp.put("FILE_NAME", (lsTime + "-" + lsMobile + lsExt).toLowerCase());
            hmTemp.put("SMALL_FILE_NAME", (lsTime + "-" + lsMobile + "-s" + lsExt).toLowerCase());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            hmTemp.put("FILE_NAME", "");
            hmTemp.put("SMALL_FILE_NAME", "");
        }
    }

    /**
     * Older naming scheme. The time has hour precision and the stored upload counter follows the
     * id, giving time-id-count.ext and time-id-count-s.ext. If a file with that name exists, "_1"
     * is inserted before the extension of FILE_NAME only, so SMALL_FILE_NAME keeps the plain form.
     */
    public static void getLinkFileNameOld(Context ctx, String lsFilePath, String lsMobile, HashMap<String, String> hmTemp)
    {
        try
        {
            Date now = new Date();
            SimpleDateFormat sdfBuffer = new SimpleDateFormat("yyMMddHH");

            // 時間-電話號碼-流水號
            String lsTime = sdfBuffer.format(now);
            // The counter is read here, not incremented, so two calls in the same hour without a
            // counter change give the same name.
            int liUploadCount = PreferenceForLink.getLinkUploadCount(ctx);
            // 把 @ 換成 _ 且把 . 換成 _
            lsMobile = lsMobile.replace('@', '_').replace('.', '_');
            String lsExt = getFileExt(lsFilePath);
            if (lsExt.length() > 0)
                lsExt = "." + lsExt;
            String lsFileName = lsTime + "-" + lsMobile + "-" + liUploadCount + lsExt;

            // 檔名是否已存在 => 修正至不會重複的檔名
            File loTemp = new File(lsFileName);
            if (loTemp.exists())
                lsFileName = lsTime + "-" + lsMobile + "-" + liUploadCount + "_1" + lsExt;
            hmTemp.put("FILE_NAME", lsFileName.toLowerCase());
            hmTemp.put("SMALL_FILE_NAME", (lsTime + "-" + lsMobile + "-" + liUploadCount + "-s" + lsExt).toLowerCase().toLowerCase());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            hmTemp.put("FILE_NAME", "");
            hmTemp.put("SMALL_FILE_NAME", "");
        }
    }

    public static int getFileContent(String psFileName, byte [] psBuf, long plFrom, int piSize)
    {
        // Reads up to piSize bytes from file offset plFrom into psBuf starting at index 0, and
        // returns the count actually read, which can be smaller near the end of the file. Returns
        // -1 for a negative offset or size, a size larger than the buffer, an exception such as a
        // missing file, or an offset at or past end of file. The file is opened and closed on
        // every call, so a chunked read reopens it once per chunk.
        int                       liResult;
        RandomAccessFile          loFile;

        liResult = -1;
        if ((plFrom < 0) || (piSize < 0) ||
                (piSize > psBuf.length))
            return liResult;

        loFile = null;
        try
        {
            loFile = new RandomAccessFile(psFileName, "r");
            loFile.seek(plFrom);
            liResult = loFile.read(psBuf, 0, piSize);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        if (loFile != null)
        {
            try
            {
                loFile.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return liResult;
    }

    public static long downloadToFile(String psFileName, long plFileSize, long plFrom, int piSize, byte [] psBuf)
    {
        // Writes one downloaded chunk of piSize bytes at offset plFrom and returns the resulting
        // file length, or -1 for bad arguments or an I/O error. Offset 0 first deletes any earlier
        // file, so a fresh download keeps no old bytes.
        long                      llResult;
        File                      loFile;
        RandomAccessFile          loRandFile;

        llResult = -1;
        loRandFile = null;
        if ((plFrom < 0) || (piSize < 0) ||
                (piSize > psBuf.length))
            return llResult;

        try
        {
            if (plFrom == 0) // 從0開始寫 => 刪除重複下載的檔案
            {
                loFile = new File(psFileName);
                if (loFile.exists())
                {
                    loFile.delete();
                }
            }

            loRandFile = new RandomAccessFile(psFileName, "rw");
            // The chunk is skipped, and the current length returned, when the file already reaches
            // plFileSize or extends past plFrom. With an 8192-byte file, plFrom 4096 returns 8192
            // without writing, while plFrom 8192 writes and returns 8192 + piSize. A repeated
            // chunk is therefore ignored.
            if ((loRandFile.length() >= plFileSize) ||
                    (loRandFile.length() > plFrom)) // 已下載完畢
            {
                llResult = loRandFile.length();
                loRandFile.close();
                return llResult;
            }

            loRandFile.seek(plFrom);
            loRandFile.write(psBuf, 0, piSize);
            llResult = loRandFile.length();
            loRandFile.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            llResult = -1;
            if (loRandFile != null)
            {
                try
                {
                    loRandFile.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return llResult;
    }

    // 搜索所有電子檔資料
    public static boolean toSearchFiles(int depth, File file, FilenameFilter filter, ArrayList<HashMap<String, String>> pList) {
        // Recursively records every directory holding entries that the FilenameFilter accepts.
        // Each such directory adds a map with PATH, NAME, COUNT and FIRST_NAME, the path of the
        // first accepted entry in listing order. Start with depth 0: depth 3 is the deepest level
        // searched, since a call with depth 4 returns at once. Hidden directories and those named
        // Android or containing '.' or '_' are not entered. Returns false when this directory
        // cannot be listed; recursive results are ignored, so deeper failures only print a trace.
        File[] files;
        File[] filteredFiles;

        if ((depth + 1) > 4) // 只搜四層
            return true;

        try {
            // The unfiltered listing drives recursion and the filtered listing drives counting.
            // The filter also sees subdirectories, so it decides whether they count. An unreadable
            // directory lists as null, and the resulting NullPointerException is caught below.
            files = file.listFiles();
            filteredFiles = file.listFiles(filter);
            if (filteredFiles.length > 0) {
                HashMap<String, String> loFile = new HashMap<String, String>();
                loFile.put("PATH", file.getPath());
                loFile.put("NAME", file.getName());
                loFile.put("COUNT", Integer.toString(filteredFiles.length));
                loFile.put("FIRST_NAME", file.getPath() + "/" + filteredFiles[0].getName());

                pList.add(loFile);
            }

            for (File f : files) {
                if (f.isDirectory() && !f.isHidden() && !f.getName().contains(".") && !f.getName().contains("_") && !f.getName().equalsIgnoreCase("Android"))
                    toSearchFiles(depth + 1, f, filter, pList);
            }
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    // 搜索所有電子檔資料
    public static boolean toSearchFiles(int depth, File file, String [] filter, ArrayList<HashMap<String, String>> pList) {

        // Same search with a list of name suffixes instead of a FilenameFilter, listing each
        // directory only once. Suffix matching uses endsWith and is case-sensitive, so ".jpg" does
        // not match "A.JPG". Directories whose name contains DCIM are also skipped here. A file
        // matching several suffixes is counted once because of the break.
        if ((depth + 1) > 4) // 只搜四層
            return true;

        try
        {
            int liCount = 0;
            String lsName = "";
            File[] loTempList = file.listFiles();

            for (File loTempFile : loTempList) {
                if (loTempFile.isDirectory()) {
                    // Subdirectory results are added to pList before the current directory's own
                    // entry, so deeper folders come first in the list.
                    if (loTempFile.isHidden() || loTempFile.getName().contains(".") || loTempFile.getName().contains("_") || loTempFile.getName().contains("DCIM") || loTempFile.getName().equalsIgnoreCase("Android"))
                        continue;
                    toSearchFiles(depth + 1, loTempFile, filter, pList);
                    continue;
                }

                for (String patt: filter) {
                    if (loTempFile.getName().endsWith(patt)) {
                        if (lsName.length() == 0)
                            lsName = file.getPath() + "/" + loTempFile.getName();
                        ++liCount;
                        break;
                    }
                }
            }

            if (liCount > 0) {
                HashMap<String, String> loFile = new HashMap<String, String>();
                loFile.put("PATH", file.getPath());
                loFile.put("NAME", file.getName());
                loFile.put("COUNT", Integer.toString(liCount));
                loFile.put("FIRST_NAME", lsName);

                pList.add(loFile);
            }

            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    // 從媒體資料庫中統計手機圖片
    public static boolean calculateFilesFromMediaStore_Old(Context ctx, ArrayList<HashMap<String, String>> pList) {
        // Groups MediaStore image rows, ordered by DATA path, into runs of consecutive rows whose
        // parent folder names match ignoring case, one map per run with PATH, NAME, COUNT,
        // FIRST_NAME and ID. FIRST_NAME and ID are overwritten on every row, so they end up
        // describing the last row of each run. For rows /a/x/1.jpg, /a/x/2.jpg and /a/y/3.jpg, the
        // result is x with COUNT 2 and FIRST_NAME /a/x/2.jpg, then y with COUNT 1. Results are
        // appended to pList without clearing it.
        int liCount = 0;
        String lsFileName = "";
        int liId;
        String lsName;
        String lsFirstFileName = "";
        String [] lsTempList;

        Cursor cursor;
        cursor = null;
        try {
            ContentResolver cr = ctx.getContentResolver();
            String select[] = {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA, };

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                cursor = cr
                        .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                select, null, null,
                                MediaStore.Images.ImageColumns.DATA);
            } else {
                cursor = cr
                        .query(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                                select, null, null,
                                MediaStore.Images.ImageColumns.DATA);
            }

            if (cursor == null)
                return false;

            liCount = 0;
            liId = -1;
            lsFileName = "";
            lsName = "";
            int liPos = 0;
            // A row whose DATA has no '/' splits into one segment and is skipped. A null DATA
            // makes split throw, and the whole call then returns false.
            while (liPos < cursor.getCount())
            {
                cursor.moveToPosition(liPos);
                int liTemp = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                String lsData = cursor.getString(liTemp);
                lsTempList = lsData.split("/");
                if (lsTempList.length > 1) {
                    // A change of folder name flushes the previous run before the new row is
                    // counted. The last run is flushed after the loop.
                    if (!lsName.equalsIgnoreCase(lsTempList[lsTempList.length - 2])) { // 換資料夾
                        if (liCount > 0) { // 資料夾不是空的
                            HashMap<String, String> loFile = new HashMap<String, String>();
                            loFile.put("PATH", lsFileName);
                            loFile.put("NAME", lsName);
                            loFile.put("COUNT", Integer.toString(liCount));
                            loFile.put("FIRST_NAME", lsFirstFileName);
                            loFile.put("ID", Integer.toString(liId));

                            pList.add(loFile);
                        }

                        liCount = 0; // 新資料夾 => 重新計數
                    }
                    liTemp = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                    liId = cursor.getInt(liTemp);
                    // The parent path is the data string minus its last segment and slash:
                    // "/a/x/1.jpg" loses "1.jpg" and "/", leaving "/a/x".
                    lsFileName = lsData.substring(0, lsData.length() - lsTempList[lsTempList.length - 1].length() - 1);
                    lsName = lsTempList[lsTempList.length - 2];
                    ++liCount;
                    lsFirstFileName = lsData;
                }
                ++liPos;
            }

            if (liCount > 0) {
                HashMap<String, String> loFile = new HashMap<String, String>();
                loFile.put("PATH", lsFileName);
                loFile.put("NAME", lsName);
                loFile.put("COUNT", Integer.toString(liCount));
                loFile.put("FIRST_NAME", lsFirstFileName);
                loFile.put("ID", Integer.toString(liId));

                pList.add(loFile);
            }

            cursor.close();
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (cursor != null)
                cursor.close();
            return false;
        }
    }

    // 從媒體資料庫中統計手機圖片
    public static boolean calculateFilesFromMediaStore(Context ctx, ArrayList<HashMap<String, Object>> plFileList) {
        // Rebuilds plFileList with one entry per parent folder path, then inserts a summary entry
        // at index 0. Each folder map has PATH, NAME (the folder's last segment), COUNT as Integer
        // and ID as Long. FIRST_NAME is the image with the highest _ID in that folder. Returns
        // false for no cursor or no images, leaving the list empty.
        String lsFileName = "";
        long llId;
        String lsFirstFileName = "";
        long llFirstID = -1;
        String [] lsTempList;
        Cursor cursor;
        cursor = null;

        plFileList.clear();
        try {
            ContentResolver cr = ctx.getContentResolver();
            String [] select = {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA, };

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, select, null, null, MediaStore.Images.ImageColumns.DATA);
            } else {
                cursor = cr.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, select, null, null, MediaStore.Images.ImageColumns.DATA);
            }

            if (cursor == null)
                return false;

            if (cursor.getCount() <= 0) {
                cursor.close();
                return false;
            }

            ArrayList <String> plFolderList = new ArrayList <String> ();
            int liDataIndex;
            int liIdIndex;

            liDataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            liIdIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            for (int ix=0; ix<cursor.getCount(); ++ix) {
                cursor.moveToPosition(ix);
                lsFirstFileName = cursor.getString(liDataIndex);
                llId = cursor.getLong(liIdIndex);
                lsTempList = lsFirstFileName.split("/");
                if (lsTempList.length > 1) {
                    StringBuilder loString = new StringBuilder();
                    // Joining every segment but the last with "/" restores the parent path. For
                    // "/a/x/1.jpg" the segments are "", "a", "x" and "1.jpg", and the join gives
                    // "/a/x", keeping the leading slash.
                    for (int jx = 0; jx < (lsTempList.length - 1); ++jx) {
                        if (jx > 0)
                            loString.append("/");
                        loString.append(lsTempList[jx]);
                    }

                    // plFolderList and plFileList grow together, so an index in one addresses the
                    // same folder in the other. This holds only until the summary entry is
                    // inserted at index 0 after the loop.
                    int jx = plFolderList.indexOf(loString.toString());
                    if (jx < 0) { // 未建立記錄
                        plFolderList.add(loString.toString());
                        HashMap<String, Object> loFile = new HashMap<String, Object> ();
                        loFile.put("PATH", loString.toString());
                        loFile.put("NAME", lsTempList[lsTempList.length - 2]);
                        loFile.put("COUNT", 1);
                        loFile.put("FIRST_NAME", lsFirstFileName);
                        loFile.put("ID", llId);

                        plFileList.add(loFile);
                    }
                    else { // 已建立記錄 => 累計檔案數
                        HashMap<String, Object> loFile = plFileList.get(jx);
                        // COUNT was stored as an Integer and ID as a Long, so these casts depend
                        // on the types used when the entry was created.
                        loFile.put("COUNT", (Integer)loFile.get("COUNT") + 1);
                        // 新圖檔 => 更新圖檔資訊
                        if (llId > (Long)loFile.get("ID")) {
                            loFile.put("ID", llId);
                            loFile.put("FIRST_NAME", lsFirstFileName);
                        }
                        plFileList.set(jx, loFile);
                    }

                    // 修改更新圖檔資訊(全部照片)
                    if (llId > llFirstID) {
                        // The image with the highest _ID overall becomes the summary entry's
                        // FIRST_NAME. llFirstID starts at -1, so the first row always sets it.
                        lsFileName = lsFirstFileName;
                        llFirstID = llId;
                    }
                }
            }

            // The summary entry has an empty PATH, which selectFilesFromMediaStore treats as all
            // folders. Its COUNT is the cursor's row count, including rows skipped above for
            // having no '/', and its NAME is a fixed display label.
            HashMap<String, Object> loFile = new HashMap<String, Object>();
            loFile.put("PATH", "");
            loFile.put("NAME", "全部照片");
            loFile.put("COUNT", cursor.getCount());
            loFile.put("FIRST_NAME", lsFileName);
            loFile.put("ID", llFirstID);
            plFileList.add(0, loFile);

            cursor.close();
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (cursor != null)
                cursor.close();
            return false;
        }
    }

    /**
     * Rebuilds plFileList with the images in folder psFolder, matched against each row's parent
     * path ignoring case, or every image when psFolder is empty. Rows are queried in ascending _ID
     * order and walked backwards, so the list runs from the highest _ID to the lowest. Each entry
     * holds ID as Long, FILE_NAME, and ORIENTATION as Integer. Returns false for no cursor, no
     * rows or an exception such as a null psFolder.
     */
    public static boolean selectFilesFromMediaStore(Context ctx, String psFolder, ArrayList<HashMap<String, Object>> plFileList) {
        Cursor cursor;
        cursor = null;

        plFileList.clear();
        try {
            ContentResolver cr = ctx.getContentResolver();
            String select[] = {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.ORIENTATION };

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, select, null, null, MediaStore.Images.ImageColumns._ID);
            } else {
                cursor = cr.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, select, null, null, MediaStore.Images.ImageColumns._ID);
            }

            if (cursor == null)
                return false;

            if (cursor.getCount() <= 0) {
                cursor.close();
                return false;
            }

            // ORDER BY _ID降冪 => 新到舊圖檔
            for (int ix=cursor.getCount()-1; ix>=0; --ix) {
                cursor.moveToPosition(ix);
                int liTemp = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                long llId = cursor.getLong(liTemp);
                liTemp = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                String lsFirstFileName = cursor.getString(liTemp);
                liTemp = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                int liOrientation = cursor.getInt(liTemp);
                String [] lsTempList = lsFirstFileName.split("/");
                if (lsTempList.length > 1) {
                    StringBuilder loString = new StringBuilder();
                    for (int jx = 0; jx < (lsTempList.length - 1); ++jx) {
                        if (jx > 0)
                            loString.append("/");
                        loString.append(lsTempList[jx]);
                    }

                    if (loString.toString().equalsIgnoreCase(psFolder) || (psFolder.length() == 0)) { // 確認目錄
                        HashMap<String, Object> loFile = new HashMap<String, Object>();
                        loFile.put("ID", llId);
                        loFile.put("FILE_NAME", lsFirstFileName);
                        loFile.put("ORIENTATION", liOrientation);

                        plFileList.add(loFile);
                    }

                }
            }

            cursor.close();
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (cursor != null)
                cursor.close();
            return false;
        }
    }

    /**
     * Starts a BitmapWorkerTaskForMediaStore bound to imageView, with the MediaStore id as its
     * argument. Exceptions thrown while creating or starting it are printed and swallowed.
     */
    public static void loadBitmap(Context ctx, long plId, ImageView imageView) {
        try
        {
            new BitmapWorkerTaskForMediaStore(ctx, imageView).execute(plId);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * File-path variant using BitmapWorkerTask. A failure to start it is also logged under tag
     * Utl.
     */
    public static void loadBitmap(String lsFileName, ImageView imageView) {
        try {
            new BitmapWorkerTask(imageView).execute(lsFileName);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.v("Utl", "loadBitmap error : " + ex.getMessage());
        }
    }

    /**
     * Name-based variant using BitmapWorkerTaskForSqlite with a Context. Only the type of the
     * second argument, String here and long in the MediaStore overload, tells the two apart.
     */
    public static void loadBitmap(Context ctx, String lsFileName, ImageView imageView) {
        try {
            new BitmapWorkerTaskForSqlite(ctx, imageView).execute(lsFileName);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean compressImageFile(String lsFileName, String lsNewName, int piSize)
    {
        // Writes lsNewName as a copy of lsFileName whose longest side is at most piSize, rotated
        // by getPictureDegree. Any existing target is deleted first. The source is decoded at half
        // size, then decoded again at full size when the half-size result is under 960 on both
        // sides. If the decoded bitmap's longest side is already at most piSize, the source file
        // is copied byte for byte with no rotation. Returns false when the source cannot be
        // decoded or on an exception.
        Bitmap originalBitmap = null;
        Bitmap loNewBitmap = null;
        BitmapFactory.Options options;

        try
        {
            File loFile = new File(lsNewName);
            if (loFile.exists())
                loFile.delete();
            options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            originalBitmap = BitmapFactory.decodeFile(lsFileName, options);
            if (originalBitmap == null)
                return false;
            int originalWidth = originalBitmap.getWidth();
            int originalHeight = originalBitmap.getHeight();

            // Worked example with piSize 1024: a 1600x1200 file decodes at half size to 800x600,
            // both under 960, so it is decoded again at 1600x1200 and scaled by 1024/1600 = 0.64
            // to 1024x768. A 4000x3000 file decodes to 2000x1500, which is kept and scaled by
            // 0.512 to the same 1024x768.
            if (originalWidth < 960 && originalHeight < 960) {
                originalBitmap.recycle();
                System.gc();
                originalBitmap = BitmapFactory.decodeFile(lsFileName);
                originalWidth = originalBitmap.getWidth();
                originalHeight = originalBitmap.getHeight();
            }

            if (Math.max(originalWidth, originalHeight) <= piSize) // 寬高都小於距縮小尺寸 => 不壓縮 直接複製圖檔
            {
                Utl.copyFile(lsFileName, lsNewName);
                originalBitmap.recycle();
                return true;
            }

            float scaleWidth = ((float) piSize) / Math.max(originalWidth, originalHeight);
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleWidth);
            int degree = Utl.getPictureDegree(lsFileName);
            if (degree != 0)
                matrix.postRotate(degree);
            // createBitmap applies the scale and then the rotation in one filtered pass. A 90 or
            // 270 degree rotation swaps the output's width and height.
            loNewBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalWidth, originalHeight, matrix, true);

            String lsExt = getFileExt(lsFileName);

            // Output encoding follows the source extension: jpg or jpeg as JPEG quality 70, png as
            // lossless PNG. For other extensions nothing is encoded into the stream.
            FileOutputStream loOutput = new FileOutputStream(lsNewName);
            if (lsExt.equalsIgnoreCase("jpg") || lsExt.equalsIgnoreCase("jpeg"))
                loNewBitmap.compress(Bitmap.CompressFormat.JPEG, 70, loOutput);
            else if (lsExt.equalsIgnoreCase("png"))
                loNewBitmap.compress(Bitmap.CompressFormat.PNG, 100, loOutput);
            loOutput.close();

            originalBitmap.recycle();
            loNewBitmap.recycle();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (originalBitmap != null)
               originalBitmap.recycle();
            if (loNewBitmap != null)
                loNewBitmap.recycle();
            return false;
        }
        return true;
    }

    /**
     * Produces lsNewName from the MediaStore MINI_KIND thumbnail of image lsImageId, not from the
     * full file. The thumbnail is scaled so its longest side equals piSize only when it is larger,
     * and otherwise re-encoded at its own size. lsFileName supplies the output encoding and, in
     * the scaling branch only, the EXIF rotation. Returns false when no thumbnail is available or
     * on an exception.
     */
    public static boolean compressImageFile(Context ctx, Long lsImageId, String lsFileName, String lsNewName, int piSize)
    {
        Bitmap originalBitmap = null;
        Bitmap loNewBitmap = null;

        try
        {
            File loFile = new File(lsNewName);
            if (loFile.exists())
                loFile.delete();
            String lsExt = getFileExt(lsFileName);
            originalBitmap = MediaStore.Images.Thumbnails.getThumbnail(ctx.getApplicationContext()
                    .getContentResolver(), lsImageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (originalBitmap == null)
                return false;
            int originalWidth = originalBitmap.getWidth();
            int originalHeight = originalBitmap.getHeight();

            if (Math.max(originalWidth, originalHeight) > piSize) // 都大於距縮小尺寸 => 壓縮
            {
                float scaleWidth = ((float) piSize) / Math.max(originalWidth, originalHeight);
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleWidth);
                int degree = Utl.getPictureDegree(lsFileName);
                if (degree != 0)
                    matrix.postRotate(degree);
                loNewBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalWidth, originalHeight, matrix, true);

                FileOutputStream loOutput = new FileOutputStream(lsNewName);
                if (lsExt.equalsIgnoreCase("jpg") || lsExt.equalsIgnoreCase("jpeg"))
                    loNewBitmap.compress(Bitmap.CompressFormat.JPEG, 70, loOutput);
                else if (lsExt.equalsIgnoreCase("png"))
                    loNewBitmap.compress(Bitmap.CompressFormat.PNG, 100, loOutput);
                loOutput.close();

                originalBitmap.recycle();
                loNewBitmap.recycle();
                return true;
            }
            else {
                FileOutputStream loOutput = new FileOutputStream(lsNewName);
                if (lsExt.equalsIgnoreCase("jpg") || lsExt.equalsIgnoreCase("jpeg"))
                    originalBitmap.compress(Bitmap.CompressFormat.JPEG, 70, loOutput);
                else if (lsExt.equalsIgnoreCase("png"))
                    originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, loOutput);
                loOutput.close();
                originalBitmap.recycle();
                return true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (originalBitmap != null)
               originalBitmap.recycle();
            if (loNewBitmap != null)
                loNewBitmap.recycle();
            return false;
        }
    }

    /**
     * Crops a rectangle given in full-resolution pixel coordinates, scales it so its width becomes
     * newWidth, and returns the new bitmap. Returns null for a non-positive target size, an
     * undecodable file or an exception. newHeight is only checked to be positive; the output
     * height follows from the same scale factor. The caller owns the result and must recycle it.
     */
    public static Bitmap compressImageFile(String lsFileName, int x, int y, int width, int height, int newWidth, int newHeight)
    {
        Bitmap originalBitmap = null;
        Bitmap loNewBitmap = null;
        BitmapFactory.Options options;

        if ((newWidth <= 0) || (newHeight <= 0))
            return null;

        try
        {
            options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            originalBitmap = BitmapFactory.decodeFile(lsFileName, options);
            if (originalBitmap == null)
            {
                Log.v("Test", "Utl.compressImageFile originalBitmap=null");
                return null;
            }
            int originalWidth = originalBitmap.getWidth();
            int originalHeight = originalBitmap.getHeight();

            // If the half-size decode is under 1280 on both sides, the full image is decoded again
            // and the crop is used as given. Otherwise the half-size bitmap is kept and every crop
            // value is halved by integer division, so x 3 becomes 1.
            if (originalWidth < 1280 && originalHeight < 1280) {
                originalBitmap.recycle();
                System.gc();
                originalBitmap = BitmapFactory.decodeFile(lsFileName);
                originalWidth = originalBitmap.getWidth();
                originalHeight = originalBitmap.getHeight();
            }
            else
            {
                x /= options.inSampleSize;
                y /= options.inSampleSize;
                width /= options.inSampleSize;
                height /= options.inSampleSize;
            }

            // Example: on a 4000x3000 file with crop 0,0,2000,2000 and newWidth 500, the half-size
            // 2000x1500 bitmap is kept and the crop becomes 0,0,1000,1000. The scale is 500/1000 =
            // 0.5, so the result is 500x500. A crop outside the bitmap makes createBitmap throw,
            // which is caught and returns null.
            float scaleWidth = ((float) newWidth) / width;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleWidth);
            int degree = Utl.getPictureDegree(lsFileName);
            if (degree != 0)
                matrix.postRotate(degree);
            loNewBitmap = Bitmap.createBitmap(originalBitmap, x, y, width, height, matrix, true);

            originalBitmap.recycle();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.v("Utl", "compressImageFile error=" + ex.getMessage());
            if (originalBitmap != null)
               originalBitmap.recycle();
            return null;
        }
        return loNewBitmap;
    }

    /**
     * Applies the same crop, scale and rotation as the Bitmap-returning overload but writes to
     * lsNewName. The target is deleted first, then encoded as JPEG quality 70 or PNG according to
     * the source extension. Returns false for a non-positive size, an undecodable source or an
     * exception.
     */
    public static boolean compressImageFile(String lsFileName, String lsNewName, int x, int y, int width, int height, int newWidth, int newHeight)
    {
        Bitmap originalBitmap = null;
        Bitmap loNewBitmap = null;
        BitmapFactory.Options options;

        if ((newWidth <= 0) || (newHeight <= 0))
            return false;

        try
        {
            options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            originalBitmap = BitmapFactory.decodeFile(lsFileName, options);
            if (originalBitmap == null)
            {
                return false;
            }
            int originalWidth = originalBitmap.getWidth();
            int originalHeight = originalBitmap.getHeight();

            if (originalWidth < 1280 && originalHeight < 1280) {
                originalBitmap.recycle();
                System.gc();
                originalBitmap = BitmapFactory.decodeFile(lsFileName);
                originalWidth = originalBitmap.getWidth();
                originalHeight = originalBitmap.getHeight();
            }
            else
            {
                x /= options.inSampleSize;
                y /= options.inSampleSize;
                width /= options.inSampleSize;
                height /= options.inSampleSize;
            }

            float scaleWidth = ((float) newWidth) / width;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleWidth);
            int degree = Utl.getPictureDegree(lsFileName);
            if (degree != 0)
                matrix.postRotate(degree);
            loNewBitmap = Bitmap.createBitmap(originalBitmap, x, y, width, height, matrix, true);

            fileDelete(lsNewName);
            FileOutputStream loOutput = new FileOutputStream(lsNewName);
            String lsExt = getFileExt(lsFileName);
            if (lsExt.equalsIgnoreCase("jpg") || lsExt.equalsIgnoreCase("jpeg"))
                loNewBitmap.compress(Bitmap.CompressFormat.JPEG, 70, loOutput);
            else if (lsExt.equalsIgnoreCase("png"))
                loNewBitmap.compress(Bitmap.CompressFormat.PNG, 100, loOutput);
            loOutput.close();

            originalBitmap.recycle();
            loNewBitmap.recycle();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.v("Utl", "compressImageFile error=" + ex.getMessage());
            if (originalBitmap != null)
               originalBitmap.recycle();
            return false;
        }
        return true;
    }

    /**
     * Scales the whole image so its longest side equals the larger of newWidth and newHeight,
     * keeping the aspect ratio and applying EXIF rotation. This can enlarge: a 400x300 file
     * decodes at half size to 200x150 and is decoded again at 400x300. With targets 800x600 it is
     * then scaled by 2 to 800x600. Returns null for non-positive targets, an undecodable file or
     * an exception.
     */
    public static Bitmap compressImageToBmp(String lsFileName, int newWidth, int newHeight)
    {
        Bitmap originalBitmap = null;
        Bitmap loNewBitmap = null;
        BitmapFactory.Options options;

        if ((newWidth <= 0) || (newHeight <= 0))
            return null;

        try
        {
            options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            originalBitmap = BitmapFactory.decodeFile(lsFileName, options);
            if (originalBitmap == null)
                return null;
            int originalWidth = originalBitmap.getWidth();
            int originalHeight = originalBitmap.getHeight();

            if (originalWidth < 1280 && originalHeight < 1280) {
                originalBitmap.recycle();
                System.gc();
                originalBitmap = BitmapFactory.decodeFile(lsFileName);
                originalWidth = originalBitmap.getWidth();
                originalHeight = originalBitmap.getHeight();
            }

            float scaleWidth = ((float) Math.max(newWidth, newHeight)) / Math.max(originalWidth, originalHeight);
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleWidth);
            int degree = Utl.getPictureDegree(lsFileName);
            if (degree != 0)
                matrix.postRotate(degree);
            loNewBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalWidth, originalHeight, matrix, true);

            originalBitmap.recycle();
            return loNewBitmap;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (originalBitmap != null)
               originalBitmap.recycle();
            return null;
        }
    }

    /**
     * Reads only the header through inJustDecodeBounds, so no pixel memory is allocated. WIDTH and
     * HEIGHT are the stored dimensions without EXIF rotation, and BitmapFactory reports -1 for a
     * file it cannot decode.
     */
    public static HashMap <String, Integer> getImageSzie(String lsFileName)
    {
        HashMap <String, Integer> loResult = new HashMap<String, Integer>();
        // 不解碼只取圖片的寬高資料
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(lsFileName, options);
        loResult.put("WIDTH", options.outWidth);
        loResult.put("HEIGHT", options.outHeight);

        return loResult;
    }

    /**
     * Resource variant of the same header-only read, keyed by resource id.
     */
    public static HashMap <String, Integer> getImageSzie(Context ctx, int piResID)
    {
        HashMap <String, Integer> loResult = new HashMap<String, Integer>();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(ctx.getResources(), piResID, options);
        loResult.put("WIDTH", options.outWidth);
        loResult.put("HEIGHT", options.outHeight);

        return loResult;
    }

    /**
     * Copies in 1 KB chunks, creating or truncating lsTarget. Returns false on any I/O error, in
     * which case a partly written target may remain. Both streams are closed on either path.
     */
    public static boolean copyFile(String lsSrc, String lsTarget)
    {
        FileInputStream loInput;
        FileOutputStream loOutput;

        loInput = null;
        loOutput = null;
        try
        {
            loInput = new FileInputStream(lsSrc);
            loOutput = new FileOutputStream(lsTarget);
            byte[] byt = new byte[1024];
            for (int liRead; (liRead = loInput.read(byt)) > 0;)
                loOutput.write(byt, 0, liRead);
            loInput.close();
            loOutput.close();
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            try
            {
                if (loInput != null)
                    loInput.close();
                if (loOutput != null)
                    loOutput.close();
            }
            catch (Exception ex1)
            {
                ex.printStackTrace();
            }
            return false;
        }
    }

    // 取得縮圖檔名
    public static String getSmallImageFileName(String psFileName)
    {
        // Inserts "-s" before the extension, matching the SMALL_FILE_NAME form from
        // getLinkFileName: "x.jpg" gives "x-s.jpg". Names with no dot or with more than one dot,
        // such as "a.b.jpg" or a path with a dotted directory, return "".
        String lsName;
        if ((psFileName == null) || (psFileName.length() == 0))
            return "";
        lsName = "";
        String [] lsTemp = psFileName.split("\\.");
        if (lsTemp.length == 2)
            lsName = lsTemp[0] + "-s" + "." + lsTemp[1];

        return lsName;
    }

    // 取得原始圖檔檔名
    public static String getBigImageFileName(String psFileName)
    {
        // Reverses getSmallImageFileName by replacing "-s.ext" with ".ext", so "x-s.jpg" gives
        // "x.jpg" and a name without the "-s" marker comes back unchanged. replace acts on every
        // occurrence, not only the final one.
        String lsName;
        if ((psFileName == null) || (psFileName.length() == 0))
            return "";
        lsName = "";
        String lsExt = getFileExt(psFileName);
        lsName = psFileName.replace("-s." + lsExt, "." + lsExt);

        return lsName;
    }

    /**
     * Reserves a new empty image row in the MediaStore, passes its Uri as EXTRA_OUTPUT and starts
     * the camera for a result with piRequestCode. The returned Uri is what the caller resolves
     * later, for example with getFileRealPath, once the result arrives. null means the insert or
     * the launch failed. ctx must be an Activity, since it is cast for startActivityForResult.
     */
    public static Uri startCamera(Context ctx, int piRequestCode)
    {
        Uri fileUri;

        try
        {
            Intent loIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                fileUri = ctx.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                fileUri = ctx.getContentResolver().insert(
                        MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
            }
            loIntent
                    .putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            ((Activity)ctx).startActivityForResult(loIntent, piRequestCode);
            return fileUri;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.v("Utl", "startCamera error : " + ex.getMessage());
            return null;
        }
    }

    /**
     * Resolves a content Uri to a map holding FILE_NAME (the DATA path) and ID. An empty cursor
     * makes the column read throw, which the catch turns into null. A null cursor also returns
     * null.
     */
    public static HashMap<String, Object> getFileRealPath(Context ctx, Uri pAbsoultePath) {
        Cursor cursor = null;
        String lsFileName;
        HashMap<String, Object> hmTemp;

        String[] proj = { MediaStore.Images.Media._ID, MediaStore.MediaColumns.DATA };
        try {
            cursor = ctx.getContentResolver().query(pAbsoultePath, proj, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst(); // 避免媒體資料庫未把照片的資料傳過來 => 噴錯
                int liTemp = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                // The id is read with getInt, widened and stored boxed as Long, the type
                // deleteCameraFile takes.
                long llId = cursor.getInt(liTemp);
                liTemp = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                lsFileName = cursor.getString(liTemp);
                cursor.close();
                hmTemp = new HashMap<String, Object>();
                hmTemp.put("FILE_NAME", lsFileName);
                hmTemp.put("ID", llId);
                return  hmTemp;
            }
            else
                return null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.v("Utl", "getFileRealPath error : " + ex.getMessage());
            if (cursor != null)
                cursor.close();
            return null;
        }
    }

    /**
     * Converts the EXIF orientation tag to the clockwise rotation that the resize helpers pass to
     * Matrix.postRotate: ROTATE_90 gives 90, ROTATE_180 gives 180 and ROTATE_270 gives 270.
     * Normal, mirrored and transposed orientations give 0. So do a missing tag, an unreadable file
     * and a path that does not exist.
     */
    public static int getPictureDegree(String path) {
            if (!new File(path).exists())
                return 0; // 沒有圖檔檔案
    	    int degree  = 0;
    	    try {
    	        // 從指定路徑下讀取圖片，並獲取其EXIF信息
    	        ExifInterface exifInterface = new ExifInterface(path);
    	        // 獲取圖片的旋轉信息
    	        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
    	                ExifInterface.ORIENTATION_NORMAL);
    	        switch (orientation) {
    	            case ExifInterface.ORIENTATION_ROTATE_90:
    	                degree = 90;
    	                break;
    	            case ExifInterface.ORIENTATION_ROTATE_180:
    	                degree = 180;
    	                break;
    	            case ExifInterface.ORIENTATION_ROTATE_270:
    	                degree = 270;
    	                break;
    	        }
    	    } catch (Exception e) {
    	        e.printStackTrace();
    	        Log.v("Utl", "getPictureDegree error : " + e.getMessage());
    	    }
            return degree;
    }

    /**
     * Removes a captured photo in two places: the file at lsFileName, and the MediaStore row with
     * _id llId in the table that matches the current storage state. A missing file does not stop
     * the row deletion. Failures are printed and swallowed.
     */
    public static void deleteCameraFile(Context ctx, String lsFileName, Long llId)
    {
        try
        {
            File loFile;
            ContentResolver cr;
            loFile = new File(lsFileName);
            if (loFile.exists())
                loFile.delete();
            cr = ctx.getContentResolver();
            if (Environment.MEDIA_MOUNTED.equals(
                    Environment.getExternalStorageState())) {
                cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.ImageColumns._ID + "=" + Long.toString(llId), null);
            }
            else
            {
                cr.delete(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                        MediaStore.Images.ImageColumns._ID + "=" + Long.toString(llId), null);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.v("Utl", "deleteCameraFile error : " + ex.getMessage());
        }
    }

    /**
     * Makes sure the eight default emoticon images, emoticons_1_1.png through emoticons_1_8.png,
     * have rows, inserting only the missing ones as type ILL in set "1". It then calls
     * dbInsertEmoticons for set "1" with count 8 on every call. liCount feeds both the loop bound
     * and the set row, so changing it changes both together. The name argument is a fixed literal.
     */
    public static void checkDefaultEmoticons(Context ctx)
    {
        String lsName;
        int liCount;

        liCount = 8;
        for (int ix=1; ix<=liCount; ++ix) {
            lsName = "emoticons_1_" + Integer.toString(ix) + ".png";
            if (!NKGonLineDBUtl.dbExistImage(ctx, lsName)) { // 沒有 => 建立新資料
                NKGonLineDBUtl.dbInsertImage(ctx, "", null, lsName, "ILL", "1");
            }
        }
        NKGonLineDBUtl.dbInsertEmoticons(ctx, "1", "\u8001\u9df9", "Y", liCount);
    }

    /**
     * Current local time as 14 digits in yyyyMMddHHmmss, the same format that addDays and GMT2GMT
     * parse.
     */
    public static String getDateTimeString()
    {
        String lsDateTime;

        Date now = new Date();
        SimpleDateFormat sdfBuffer = new SimpleDateFormat("yyyyMMddHHmmss");
        lsDateTime = sdfBuffer.format(now);
        return lsDateTime;
    }

    /**
     * Maps the SIM's ISO country code to the first field of the matching "code,iso" entry in
     * country_code_array, comparing trimmed values ignoring case. Entries that do not split into
     * exactly two fields are ignored. Returns "" when the SIM has no country, nothing matches, or
     * something fails, such as a missing telephony service.
     */
    public static String getCountryCode(Context ctx) {

        String lsCountryCode;
        lsCountryCode = "";
        try
        {
            // Get the country code of current simcard
            TelephonyManager telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String lsSimIso = telephonyManager.getSimCountryIso().toUpperCase();
            String[] lsCountryCodes = ctx.getResources().getStringArray(R.array.country_code_array);
            for (String lsEntry : lsCountryCodes) {
                String[] lsFields = lsEntry.split(",");
                if (lsFields.length == 2) {
                    if (lsFields[1].trim().equalsIgnoreCase(lsSimIso.trim())) {
                        lsCountryCode = lsFields[0].trim();
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return lsCountryCode;
    }

    /**
     * True only when the SIM state is READY. Absent, locked or unknown SIMs and any exception give
     * false.
     */
    public static boolean getSimReady(Context ctx) {
        TelephonyManager tm;
        int lsSimState;

        try
        {
            tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            lsSimState = tm.getSimState();
            if (lsSimState == TelephonyManager.SIM_STATE_READY)
                return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Registers a receiver for the app's own broadcasts. From Android 13 it is not exported, so
     * other apps can't send to it.
     */
    public static void registerAppReceiver(Context ctx, BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            ctx.registerReceiver(receiver, filter);
    }

    /**
     * Compares dotted versions part by part, numeric parts by value and others ignoring case, so
     * "7.10" is newer than "7.9". A missing part counts as 0.
     */
    public static int compareVersion(String a, String b)
    {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // Only the sign of the result carries meaning, not the values -1 or 1. For "7.10" and
        // "7.9.1", 7 equals 7, then 10 exceeds 9, so a positive value comes back before the third
        // part is read. For "1.0" and "1", "0" is compared with the padded "0" and the result is
        // 0. When either part is not a number, as in "2a" and "10", the parts are compared as
        // text, where '2' sorts after '1'. Null arguments throw.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++)
        {
            String sa = i < pa.length ? pa[i].trim() : "0";
            String sb = i < pb.length ? pb[i].trim() : "0";
            int c;
            try
            {
                c = Long.valueOf(sa).compareTo(Long.valueOf(sb));
            }
            catch (NumberFormatException e)
            {
                c = sa.compareToIgnoreCase(sb);
            }
            if (c != 0)
                return c;
        }
        return 0;
    }

    /**
     * Returns "" when the package lookup fails. Otherwise it returns versionName as stored, which
     * is null for a package that declares none.
     */
    public static String getAppVersionName(Context ctx)
    {
        PackageInfo info = null;
        try {
            info = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }

        if (info == null)
            return "";

        return info.versionName;
    }

    /**
     * Returns the display name of the first contact, walking from the last row backwards without a
     * row cap, that has an email equal to psMobile ignoring case. Returns "" when none matches or
     * on an exception. Each contact triggers its own email query, so the cost grows with the size
     * of the address book.
     */
    public static String getNameWithEmail(Context ctx, String psMobile)
    {
        ContentResolver cr = ctx.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        if (cur == null)
            return "";

        try {
            int lnameIndex = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int liIdIndex = cur.getColumnIndex(ContactsContract.Contacts._ID);

            if (cur.getCount() == 0)
            {
                cur.close();
                return "";
            }

            cur.moveToLast();
            do
            {
                String lsPhoneId = cur.getString(liIdIndex);
                String lsName= cur.getString(lnameIndex);

                // 沒有ID || 沒有姓名
                if ((lsPhoneId == null) || (lsName == null))
                    continue;

                Cursor loEmail = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + lsPhoneId, null, null);

                if (loEmail == null)
                    continue;

                if (loEmail.getCount() == 0)
                    loEmail.close();
                else {
                    while (loEmail.moveToNext()) {
                        String lsEmail = loEmail.getString(loEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        // 沒有EMail
                        if ((lsEmail == null) || (lsEmail.length() == 0))
                            continue;

                        // 有找到 => 回傳姓名
                        if (lsEmail.equalsIgnoreCase(psMobile)) {
                            // Both cursors are closed before the early return. Otherwise the outer
                            // cursor would stay open, because the closing code after the loop is
                            // skipped.
                            loEmail.close();
                            cur.close();
                            return lsName;
                        }

                    }
                    loEmail.close();
                }
            } while (cur.moveToPrevious());

        } catch (Exception e) {
            e.printStackTrace();
            cur.close();
            return "";
        }
        cur.close();
        return "";
    }

    /**
     * Shows a dialog whose OK button has an empty listener, so pressing it only dismisses the
     * dialog and nothing is returned to the caller. ctx must be able to host a window, such as an
     * Activity.
     */
    public static void ShowMessage(Context ctx, String psTitle, String psMessage)
    {
        new AlertDialog.Builder(ctx)
                .setTitle(psTitle)
                .setMessage(psMessage)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                })
                .show();        // 設定顯示
    }

    /**
     * Euclidean distance between two points: (0,0) to (3,4) gives sqrt(9 + 16) = 5.
     */
    public static float getDistance(float liOldLeft, float liOldTop, float liNewLeft,
                                    float liNewTop)
    {
        try
        {
            return (float) Math.sqrt((liOldLeft - liNewLeft) * (liOldLeft - liNewLeft)
                    + (liOldTop - liNewTop) * (liOldTop - liNewTop));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public static void scanFile(Context ctx, String fileName)
    {
        Uri uri = Uri.parse("file://" + fileName);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        ctx.sendBroadcast(intent);
    }

    /**
     * Inserts an audio row for filePath into the external audio table with an empty title and
     * artist and IS_MUSIC set, then broadcasts a scan of the same file. The external table is used
     * even when external storage is not mounted.
     */
    public static void scanFileForAudio1(Context ctx, String filePath, String mineType)
    {
        ContentValues content = new ContentValues();
        content.put(MediaStore.Audio.AudioColumns.DATA, filePath);
        content.put(MediaStore.Audio.AudioColumns.TITLE, "");
        content.put("mime_type", mineType);
        content.put(MediaStore.Audio.AudioColumns.ARTIST, "");
        content.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
        ContentResolver resolver = ctx.getContentResolver();
        Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        resolver.insert(baseUri, content);
        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
    }

    /**
     * Shorter form of the same insert with only the MIME type and path, followed by the same scan
     * broadcast.
     */
    public static void scanFileForAudio2(Context ctx, String filePath, String mineType)
    {
        ContentValues newImageDetails = new ContentValues(2);
        newImageDetails.put(MediaStore.Audio.Media.MIME_TYPE, mineType);
        newImageDetails.put(MediaStore.Audio.Media.DATA, filePath);
        ContentResolver contentResolver = ctx.getContentResolver();

        Uri img_uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        contentResolver.insert(img_uri, newImageDetails);
        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
    }

    /**
     * Broadcasts ACTION_MEDIA_MOUNTED for the external storage root to prompt a rescan of the
     * whole volume.
     */
    public static void allScan(Context ctx)
    {
        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
    }

    /**
     * Downloads and decodes an image from fileUrl on the calling thread through a buffered stream,
     * returning null on any network or decode failure. Android throws on network access from the
     * main thread, so callers must run this elsewhere. The finally block closes both streams on
     * every path.
     */
    public static Bitmap urlToBitmap(String fileUrl) {
        URL Url;
        Bitmap bitmap = null;
        InputStream in = null;
        BufferedInputStream buf = null;

        try {
            Url = new URL(fileUrl);
            URLConnection urlConn = Url.openConnection();
            urlConn.connect();
            in = urlConn.getInputStream();
            buf = new BufferedInputStream(in, 8192);
            bitmap = BitmapFactory.decodeStream(buf);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Looks up the MediaStore _ID of an image by path, sending both the column name and the path
     * uppercased. Returns the first matching id, or -1 for no cursor, no rows or an exception.
     */
    static public long getFileId(Context ctx, String lsPath) {
        long llId;
        String[] select;
        ContentResolver cr;
        Cursor cursor;

        llId = -1;
        cursor = null;
        try {
            cr = ctx.getContentResolver();

            select = new String[]{
                    MediaStore.Images.ImageColumns._ID};

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                cursor = cr
                        .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                select, MediaStore.Images.ImageColumns.DATA.toUpperCase() + "=?",
                                new String[]{lsPath.toUpperCase()},
                                null);
            } else {
                cursor = cr
                        .query(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                                select, MediaStore.Images.ImageColumns.DATA.toUpperCase() + "=?",
                                new String[]{lsPath.toUpperCase()},
                                null);
            }

            if (cursor == null)
                return -1;

            if (cursor.getCount() <= 0) { // 沒有檔案資料
                cursor.close();
                return -1;
            }

            if (cursor.moveToNext()) {
                int liTemp = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                llId = cursor.getLong(liTemp);
            }
            cursor.close();

            return llId;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.v("Utl", "getFileId error : " + ex.getMessage());
            if (cursor != null) {
                cursor.close();
            }
            return llId;
        }
    }

    /**
     * Fills plTemp with TITLE, ARTIST and DURATION for the audio row at lsFileName, with DURATION
     * in whole seconds as a string: 61500 ms becomes "61". With no matching row the keys get "",
     * "" and "0" and the method still returns true; false means the query failed. The external
     * branch matches the path exactly, while the internal branch compares the uppercased column
     * name and path.
     */
    static public boolean getSoundInfo(Context ctx, String lsFileName, HashMap<String, Object> plTemp)
    {
        Cursor cursor;

        cursor = null;
        try
        {
            ContentResolver cr = ctx.getContentResolver();
            String select[] = {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.DURATION,
                    "mime_type"
                    };

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                cursor = cr
                        .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                select,
                                MediaStore.Images.ImageColumns.DATA + "=?",
                                new String [] {lsFileName}, null);
            } else {
                cursor = cr
                        .query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                                select,
                                MediaStore.Images.ImageColumns.DATA.toUpperCase() + "=?",
                                new String[]{lsFileName.toUpperCase()}, null);
            }

            if (cursor == null)
                return false;

            if (cursor.moveToNext()) {
                int liTemp = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
                plTemp.put("TITLE", cursor.getString(liTemp));
                liTemp = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
                plTemp.put("ARTIST", cursor.getString(liTemp));
                liTemp = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
                String lsDuration = cursor.getString(liTemp);
                plTemp.put("DURATION", Long.toString((lsDuration != null) ? Long.parseLong(lsDuration) / 1000: 0));
            }
            else
            {
                plTemp.put("TITLE", "");
                plTemp.put("ARTIST", "");
                plTemp.put("DURATION", "0");
            }

            cursor.close();
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.v("Utl", "getSoundInfo error : " + ex.getMessage());
            if (cursor != null)
                cursor.close();
            return false;
        }
    }

    /**
     * Loads the full bitmap behind psImageUri and writes it to lsFileName as JPEG quality 70 or
     * PNG, chosen by the target's extension, returning compress's result. With any other extension
     * the file is still created but nothing is encoded, so the method returns false.
     */
    static public boolean downloadImageToFile(Context ctx, Uri psImageUri, String lsFileName)
    {
        Bitmap photo;
        photo = null;
        FileOutputStream fOut;

        try {
            photo = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), psImageUri);
            if (photo == null)
                return false;

            String lsExt = getFileExt(lsFileName);
            fOut = new FileOutputStream(lsFileName);
            boolean loResult = false;
            if (lsExt.equalsIgnoreCase("jpg") || lsExt.equalsIgnoreCase("jpeg"))
                loResult = photo.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
            else if (lsExt.equalsIgnoreCase("png"))
                loResult = photo.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
            photo.recycle();

            return loResult;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            if (photo != null)
                photo.recycle();
            Log.v("Utl", "downloadImageToFile error : " + ex.getMessage());
            return false;
        }
    }

    /**
     * Configures and starts microphone recording into lsFileName, choosing container and encoder
     * by extension. amr uses AMR_NB, aac uses AAC (in an ADTS container on JELLY_BEAN and later),
     * 3gp uses 3GPP with AMR_NB, and anything else uses the platform defaults. The recorder must
     * be new or reset, because MediaRecorder accepts source, format, encoder, file, prepare and
     * start only in that order. The caller keeps ownership and must stop and release it; false
     * means a step threw and the recorder may be partly configured.
     */
    public static boolean micToFile(MediaRecorder recorder, String lsFileName) {
        boolean lbResult;
        String lsExt;

        lbResult = true;
        if (recorder == null)
            return false;

        lsExt = getFileExt(lsFileName);
        try
        {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            if (lsExt.equalsIgnoreCase("amr")) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            else if (lsExt.equalsIgnoreCase("aac")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                }
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            else if (lsExt.equalsIgnoreCase("3gp")) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            else { // 未知種類 => 採用預設值(格式: MediaRecorder.OutputFormat.DEFAULT，編碼: MediaRecorder.AudioEncoder.DEFAULT)
                recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            }
            recorder.setOutputFile(lsFileName);
            recorder.prepare();
            // The 100 ms wait between prepare and start blocks the calling thread.
            try {
                // prepare() 與 start() 之間稍作等待
                Thread.sleep(100);
            }  catch (InterruptedException e) {
               e.printStackTrace();
            }
            recorder.start();
        }
        catch(Exception ex)
        {
            lbResult = false; // 無法開啟麥克風
            ex.printStackTrace();
            Log.v("Utl", "micToFile() error : " + ex.getMessage());
        }

        return  lbResult;
    }

    /**
     * Deletes the file when it exists. The result of delete is ignored, so a failed deletion goes
     * unreported.
     */
    public static void fileDelete(String lsFileName)
    {
        File loFile = new File(lsFileName);
        if (loFile.exists())
            loFile.delete();
    }

    /**
     * Plays lsFileName on loPlayer, which must be idle because setDataSource is only accepted in
     * that state. prepare is synchronous and can block on large files. Returns false for a null
     * player, a missing file or an IOException; an IllegalStateException from a player in the
     * wrong state is not caught.
     */
    public static boolean playSound(MediaPlayer loPlayer, String lsFileName)
    {
        boolean loResult = true;
        File lsFile = new File(lsFileName);
        if ((loPlayer != null) && (lsFile.exists())) {
            try {
                loPlayer.setDataSource(lsFileName);
                loPlayer.prepare();
                loPlayer.start();
            } catch (IOException e) {
                loResult = false;
                e.printStackTrace();
            }
        }
        else {
            loResult = false;
        }
        return loResult;
    }

    // 取得預設目錄檔案列表
    public static boolean getListFiles(String lsPath, ArrayList<HashMap<String, String>> pPathList)
    {
        // Rebuilds pPathList with the visible entries of lsPath: all directories first, then all
        // files, each group in Arrays.sort order of their paths. Each map has IS_DIRECTORY "Y" or
        // "N", NAME, and DATE, the last-modified time in 12-hour form with an AM/PM marker. A path
        // that cannot be listed makes listFiles return null and the sort throw, so the method
        // returns false with the list already cleared.
        boolean loResult = true;
        File[] files;

        if (pPathList == null)
            return false;

        pPathList.clear();
        try {
            SimpleDateFormat sdfBuffer = new SimpleDateFormat("yyyy/MM/dd  ahh:mm:ss");
            files = new File(lsPath).listFiles();
            // 排序
            Arrays.sort(files);
            // 加入目錄
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    if (!files[i].isHidden()) {
                        HashMap<String, String> loFile = new HashMap<String, String>();
                        loFile.put("IS_DIRECTORY", "Y");
                        loFile.put("NAME", files[i].getName());
                        loFile.put("DATE", sdfBuffer.format(new Date(files[i].lastModified())));
                        pPathList.add(loFile);
                    }
                }
            }

            // 加入檔案
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isFile())
                {
                    if (!files[i].isHidden()) {
                        HashMap<String, String> loFile = new HashMap<String, String>();
                        loFile.put("IS_DIRECTORY", "N");
                        loFile.put("NAME", files[i].getName());
                        loFile.put("DATE", sdfBuffer.format(new Date(files[i].lastModified())));
                        pPathList.add(loFile);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return loResult;
    }

    /**
     * Root for user-visible files: the external storage directory when mounted, otherwise the app
     * files directory, the same choice getLinkFilePath makes.
     */
    public static String getStorageRootPath(Context ctx) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getPath();
        } else {
            return ctx.getFilesDir().getPath();
        }
    }

    /**
     * True only when /storage/usb exists, can be listed and has at least one entry. A missing
     * directory lists as null, and the resulting NullPointerException is caught and yields false.
     */
    public static boolean getUsbStorage() {
        boolean lbResult = false;

        try
        {
            File loUsbDir = new File("/storage/usb");
            File[] loEntries = loUsbDir.listFiles();
            if (loEntries.length > 0)
                lbResult = true;
            else
                lbResult = false;
            return lbResult;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return lbResult;
    }

    /**
     * nextInt(10000) gives 0 to 9999 and %04d pads to four digits, so 42 becomes "0042".
     */
    public static String getVerifyCode()
    {
        String lsVerifyCode = String.format("%04d", new SecureRandom().nextInt(10000));

        return lsVerifyCode;
    }

    // 清空堆疊
    public static void clearStack(Stack stack)
    {
        // Pops until the stack is empty, leaving the same Stack object for reuse. A null stack is
        // ignored.
        if (stack == null)
            return;

        try
        {
            while (!stack.empty())
            {
                stack.pop();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static String getMimeType(Context ctx, String extension) {

        String lsMimeType = "*" + "/" + "*";
        try
        {
            String[] lsMimeMap = ctx.getResources().getStringArray(R.array.mime_map_array);
            for (String lsEntry : lsMimeMap) {
                String[] lsFields = lsEntry.split(",");
                if (lsFields.length == 2) {
                    if (lsFields[0].trim().equalsIgnoreCase(extension.trim())) {
                        lsMimeType = lsFields[1].trim();
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return lsMimeType;
    }

    /**
     * The notification channel for the ring settings: a channel keeps the sound, vibration and
     * lights that it was first made with, so each combination gets its own channel.
     */
    public static String notifyChannelId(boolean sound, String soundFile, boolean vibrate, boolean flash)
    {
        // Example: sound on with no file, vibration on and lights off give "1:default:true:false".
        // With sound off the file is ignored, giving "1:none:..." followed by the two flags. Every
        // id starts with "1:", so changing that prefix gives every combination a new channel.
        return "1:" + (sound ? (soundFile != null ? soundFile : "default") : "none") + ":" + vibrate + ":" + flash;
    }

    /**
     * Updates the launcher badge count. The lowercased Build.MANUFACTURER is checked against four
     * vendor names in a fixed order, and the first match uses that vendor's routine. Other devices
     * get a generic badge broadcast naming this package and its launcher activity, with one extra
     * field for one vendor. A count of 0 is passed through unchanged. Any failure, including a
     * vendor interface that is not there, is caught, printed and logged.
     */
    public static void showIconCount(Context ctx, int piCount)
    {
        try
        {
            String name = Build.MANUFACTURER;

            if (name.toLowerCase().contains("sony"))
                sonyBadgeCount(ctx, piCount);
            else if (name.toLowerCase().contains("huawei"))
                huaweiBadgeCount(ctx, piCount);
            else if (name.toLowerCase().contains("xiaomi"))
                xiaomiBadgeCount(ctx, piCount);
            else if (name.toLowerCase().contains("oppo"))
                oppoBadgeCount(ctx, piCount);
            else {
                // Without a launcher activity for this package, no broadcast is sent.
                String className = getLauncherClassName(ctx); // 取得類別名稱字串
                if (className == null)
                    return;
                Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                intent.putExtra("badge_count", piCount); // 標籤數量
                intent.putExtra("badge_count_package_name", ctx.getPackageName()); // 應用程式套件名稱
                intent.putExtra("badge_count_class_name", className); // 應用程式類別名稱
                if (name.toLowerCase().contains("asus"))
                    intent.putExtra("badge_vip_count", 0); // VIP標籤數量
                ctx.sendBroadcast(intent); // 發出廣播
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.v("Test", "Utl.showIconCount error:" + ex.getMessage());
        }
    }

    /**
     * Returns the class of the first launcher activity whose package name equals this app's,
     * ignoring case, or null when none is registered.
     */
    public static String getLauncherClassName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * Sends the package, launcher class and count to a vendor launcher provider. On a device
     * without that provider the call throws, and showIconCount catches it. No call is made when
     * the launcher class is unknown.
     */
    static void huaweiBadgeCount(Context ctx, int piCount) {

        String className = getLauncherClassName(ctx); // 取得類別名稱字串
        if (className == null)
            return;
        Bundle loExtra = new Bundle();
        loExtra.putString("package", ctx.getPackageName());
        loExtra.putString("class", className);
        loExtra.putInt("badgenumber", piCount);
        ctx.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, loExtra);
    }

    /**
     * With a count of 0, SHOW_MESSAGE is false and the badge is hidden; otherwise it is shown.
     * MESSAGE carries the count as text, and the activity name comes from the launch intent.
     */
    static void sonyBadgeCount(Context ctx, int piCount) {
        Intent loIntent = new Intent();
        loIntent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
        loIntent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", Utl.getMainActivityName(ctx));
        if (piCount == 0)
            loIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", false);
        else
            loIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
        loIntent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", Integer.toString(piCount));
        loIntent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", ctx.getPackageName());
        ctx.sendBroadcast(loIntent);
    }

    /**
     * First tries, by reflection, to set a messageCount field on a vendor notification class,
     * using "" for 0. Any reflection failure, such as the class not existing, falls back to a
     * broadcast naming a fixed activity path relative to this package.
     */
    static void xiaomiBadgeCount(Context ctx, int piCount) {
        try {
            Object miuiNotification = Class.forName("android.app.MiuiNotification").newInstance();
            Field field = miuiNotification.getClass().getDeclaredField("messageCount");
            field.setAccessible(true);
            field.set(miuiNotification, String.valueOf(piCount == 0 ? "" : piCount));
        } catch (Exception e) {
            Intent intent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
            intent.putExtra("android.intent.extra.update_application_component_name",ctx.getPackageName() + "/.login.WelcomeActivity");
            intent.putExtra("android.intent.extra.update_application_message_text",piCount);
            ctx.sendBroadcast(intent);
        }
    }

    /**
     * A count of 0 is sent as -1, and the same value goes into both number extras.
     */
    static void oppoBadgeCount(Context ctx, int piCount) {
        int count = piCount;

        if (count == 0)
            count = -1;

        try {
            Intent intent = new Intent("com.oppo.unsettledevent");
            intent.putExtra("pakeageName", ctx.getPackageName());
            intent.putExtra("number", count);
            intent.putExtra("upgradeNumber", count);
            ctx.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog whose OK button opens the uninstall screen for this package and then kills
     * the current process. The uninstall activity is started before the kill, so the request has
     * already been issued when the process ends. ctx must be an Activity, since the listener casts
     * it. Dismissing the dialog with back skips the listener, so the app keeps running.
     */
    public static void ShowMessageAndFinish(Context ctx, String psTitle, String psMessage)
    {
        new AlertDialog.Builder(ctx)
                .setTitle(psTitle)
                .setMessage(psMessage)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri loUrl = Uri.parse("package:" + ((Activity) ctx).getPackageName());
                        Intent loIntent;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            loIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, loUrl);
                        } else {
                            loIntent = new Intent(Intent.ACTION_DELETE, loUrl);
                        }
                        ((Activity) ctx).startActivity(loIntent);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }

                })
                .show();        // 設定顯示
    }

    /**
     * Updates the badge for three vendors through broadcasts or a provider; other manufacturers
     * get nothing. The manufacturer is logged under tag Test on every call.
     */
    public static void showIconCountOld(Context ctx, int piCount)
    {
        try
        {
            String name = Build.MANUFACTURER;
            Log.v("Test", "manufacturer=" + name);
            if (name.toLowerCase().contains("htc")) { // HTC
                Intent intent = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
                intent.putExtra("packagename", ctx.getPackageName());
                intent.putExtra("count", piCount);
                ctx.sendBroadcast(intent);
                Intent intent2 = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
                intent2.putExtra("com.htc.launcher.extra.COMPONENT",
                        new ComponentName(ctx, Utl.getMainActivityName(ctx))
                                .flattenToShortString());
                intent2.putExtra("com.htc.launcher.extra.COUNT", piCount);
                ctx.sendBroadcast(intent2);
           }
            else if (name.toLowerCase().contains("sony")) {
                Intent intent3 = new Intent();
                intent3.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
                intent3.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", Utl.getMainActivityName(ctx));
               if (piCount == 0)
                    intent3.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", false);
                else
                    intent3.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
                intent3.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", Integer.toString(piCount));
                intent3.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", ctx.getPackageName());
                ctx.sendBroadcast(intent3);
            }
            else if (name.toLowerCase().contains("samsung")) {
                // This branch upserts the badge row: it updates by package and class first, and
                // inserts only when no row changed.
                ContentResolver contentResolver = ctx.getContentResolver();
                Uri uri = Uri.parse("content://com.sec.badge/apps");
                ContentValues values = new ContentValues();
                values.put("package", ctx.getPackageName());
                values.put("class", Utl.getMainActivityName(ctx));
                values.put("badgecount", piCount);
                int count = contentResolver.update(uri, values,
                        "package=? AND class=?",
                        new String[]{
                                ctx.getPackageName(),
                                Utl.getMainActivityName(ctx)
                        });
                if (count == 0)
                    contentResolver.insert(uri, values);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the class named by this package's launch intent. A package without a launch intent
     * makes the getComponent call throw a NullPointerException, which this method does not catch.
     */
    public static String getMainActivityName(Context ctx) {
        String lsPackageName;
        String lsFullClassName;

        lsPackageName = ctx.getPackageName();
        PackageManager pm = ctx.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(lsPackageName);
        lsFullClassName = intent.getComponent().getClassName();
        return lsFullClassName;
    }

    /**
     * Rebuilds plFileList with notification sounds, each map holding FILE_NAME and TITLE. The
     * external audio table is read only when external storage is mounted, the internal table
     * always, so on a mounted device external sounds come first. Returns false only for a null
     * list or an exception; null cursors are skipped.
     */
    static public boolean getNotifiSound(Context ctx, ArrayList<HashMap<String, String>> plFileList) {
        Cursor cursor;

        if (plFileList == null)
            return false;

        plFileList.clear();
        cursor = null;
        try
        {
            ContentResolver cr = ctx.getContentResolver();
            String select[] = {
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns.TITLE, };

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // 獲取外部儲存中的通知音效
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, select, "is_notification=1", null, null);

                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        HashMap<String, String> loSound = new HashMap<String, String>();
                        loSound.put("FILE_NAME", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)));
                        loSound.put("TITLE", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)));
                        plFileList.add(loSound);
                    }
                    cursor.close();
                }
            }
            // The internal table is queried whether or not external storage is mounted.
            cursor = cr.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, select, "is_notification=1", null, null); // 獲取內部儲存中的通知音效
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    HashMap<String, String> loSound = new HashMap<String, String>();
                    loSound.put("FILE_NAME", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)));
                    loSound.put("TITLE", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)));
                    plFileList.add(loSound);
                }
                cursor.close();
            }

            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.v("Utl", "getNotificationSound error : " + ex.getMessage());
            if (cursor != null)
                cursor.close();
            return false;
        }
    }

    // 取得網路卡 MAC 位址
    public static String getMacAddress(Context ctx)
    {
        // Returns the wifi interface MAC from the current connection info with colons removed, so
        // "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff", or "" on any failure. Recent Android
        // versions report a fixed placeholder instead of the real address.
        String lsMacAddress;
        try
        {
            WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            lsMacAddress = wifi.getConnectionInfo().getMacAddress();
            lsMacAddress = lsMacAddress.replace(":", "");
            return lsMacAddress;
        }
        catch (Exception ex)
        {
            return "";
        }

    }

    public static String getPortraitName(String lsEmail)
    {
        return lsEmail.replace('@', '_').replace('.', '_') + "-" + "Portrait";
    }

    /**
     * Encodes as JPEG quality 70 in memory, so transparency is lost. A null bitmap or any other
     * failure returns null.
     */
    public static byte[] bitmapToArray(Bitmap bitmap)
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);

            return stream.toByteArray();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Builds, but does not show, a focusable popup containing the bitmap, as wide as the screen
     * and one third of its height. Being focusable lets it take key events such as back. Returns
     * null for a null bitmap or when inflation fails.
     */
    public static PopupWindow createPortraitPopupWindow(Context ctx, Bitmap bitmap)
    {
        PopupWindow loWindow;

        if (bitmap == null)
            return null;

        try
        {
            DisplayMetrics meaurese = ctx.getResources().getDisplayMetrics();
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View loView = inflater.inflate(R.layout.portrait_popup_window,null);
            ImageView loImageView = (ImageView) loView.findViewById(R.id.portrait_popup_window_imageView);
            loImageView.setImageBitmap(bitmap);
            loWindow = new PopupWindow(ctx);
            loWindow.setBackgroundDrawable(new BitmapDrawable());
            loWindow.setWidth(meaurese.widthPixels);
            loWindow.setHeight(meaurese.heightPixels / 3);
            loWindow.setOutsideTouchable(false);
            loWindow.setFocusable(true);
            loWindow.setContentView(loView);
            return loWindow;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.v("Talk", "createPortraitPopupWindow error : " + ex.getMessage());
            return null;
        }
    }

    /**
     * Reads the application label from the manifest, resolved through the package manager.
     */
    public static String getApplicationName(Context context) {
        return (String) context.getApplicationInfo().loadLabel(context.getPackageManager());
    }

    /**
     * True when the package manager knows app_packageName, false when it throws
     * NameNotFoundException.
     */
    public static boolean getAppExist(Context context, String app_packageName)
    {
        try
        {
            context.getPackageManager().getApplicationInfo(app_packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Returns the SSID with its surrounding quotes removed, so "\"Home\"" becomes "Home". This
     * happens only while the active network is connected wifi; otherwise the result is "".
     */
    public static String getWifiSSID(Context ctx)
    {
        String lSWifiName = "";
        try
        {
            if (Utl.haveNetForWifi(ctx)) {
                WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                lSWifiName = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return lSWifiName;
    }

    /**
     * Returns the proxy host that android.net.Proxy reports for this context, checked only while
     * on wifi. Returns "" on mobile data, with no proxy set, or on failure.
     */
    public static String getProxyHost(Context ctx)
    {
        String lsProxyHost = "";

        try
        {
            if (haveNetForWifi(ctx)) {
                lsProxyHost = Proxy.getHost(ctx);
                if (lsProxyHost == null)
                    lsProxyHost = "";
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return lsProxyHost;
    }

    /**
     * Converts a yyyyMMddHHmmss time from zone lsSrcId to the device's default zone. The input
     * comes back unchanged when lsSrcId is empty or equals the device zone's short display name,
     * such as "GMT+08:00", and "" comes back when parsing fails. For example, with lsSrcId
     * "GMT+00:00" on a device at GMT+08:00, a time ending in 120000 comes back ending in 200000,
     * with the date rolling over when needed. TimeZone.getTimeZone treats an unrecognised id as
     * GMT.
     */
    public static String GMT2GMT(String psGMTTime, String lsSrcId) {
        String lsTargetGMTTime;

        lsTargetGMTTime = "";
        try
        {
            String lsTimeZone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.getDefault());

            // 時區相同 => 不轉換
            if ((lsSrcId == null) || (lsSrcId.length() == 0) || lsTimeZone.equalsIgnoreCase(lsSrcId)) {
                return psGMTTime;
            }

            SimpleDateFormat sdfBuffer = new SimpleDateFormat("yyyyMMddHHmmss");
            sdfBuffer.setTimeZone(TimeZone.getTimeZone(lsSrcId));
            Date loTemp = sdfBuffer.parse(psGMTTime);
            sdfBuffer.setTimeZone(TimeZone.getDefault());
            lsTargetGMTTime = sdfBuffer.format(loTemp);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            lsTargetGMTTime = "";
        }
        return lsTargetGMTTime;

    }

    /**
     * Adds count bytes from start as signed values and keeps the low 8 bits of the sum. Bytes 0x7F
     * and 0x02 sum to 129, which casts to (byte) -127, or 0x81. A count of 0 returns 0, and a
     * range past the end of the array throws ArrayIndexOutOfBoundsException to the caller.
     */
    public static byte askCheckSumValue(byte[] data, int start, int count)
    {
        byte                                   llValue;
        long                                   llSum;

        llSum = 0;
        for (int ix=start; ix<start+count; ++ix)
        {
            llSum += data[ix];
        }
        llValue = (byte) llSum;
        return llValue;
    }

    /**
     * Joins the EMAIL of each group member read from the database with ';' and no trailing
     * separator, for example "a;b;c". An empty group gives "".
     */
    public static String getGroupMember(Context ctx, String lsGroupId, boolean plShowName)
    {
        ArrayList<HashMap<String, String>> loDataList;
        HashMap<String, String> loData;
        StringBuilder loTempBuf;

        loDataList = new ArrayList<HashMap<String, String>>();
        NKGonLineDBUtl.dbQueryGroupMember(ctx, lsGroupId, loDataList, plShowName);
        loTempBuf = new StringBuilder();

        for (int ix=0; ix<loDataList.size(); ++ix)
        {
            loData = loDataList.get(ix);
            String lsEmail = loData.get("EMAIL");
            loTempBuf.append(lsEmail);
            // 非最後一個群組成員 => 補加;
            if (ix < loDataList.size() - 1)
                loTempBuf.append(";");
        }
        return loTempBuf.toString();
    }

    /**
     * Opens the system share chooser with the text as a plain-text extra and the chooser title
     * from R.string.share.
     */
    public static void shareTextTo(Context ctx, String lsBuffer) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, lsBuffer);
        ctx.startActivity(Intent.createChooser(intent, ctx.getResources().getString(R.string.share)));
    }

    /**
     * Shares lsSavePath/lsFileName as an image. When the file is absent, the bitmap is read from
     * the database and first written there as JPEG quality 70 or PNG, by extension. An unsupported
     * extension or no stored image ends the call without sharing. Errors are printed and logged,
     * and the bitmap and stream are released after the catch.
     */
    public static void shareImageTo(Context ctx, String lsSavePath, String lsFileName) {
        Bitmap photo;
        FileOutputStream fOut;
        photo = null;
        fOut = null;
        try {

            File loFile = new File(lsSavePath + "/" + lsFileName);
            // 檔案不存在 => 從資料庫中取圖
            if (!loFile.exists())
            {
                photo = NKGonLineDBUtl.dbQueryImageByPhoto(ctx, lsFileName);
                if (photo == null)
                    return;
                fOut = new FileOutputStream(lsSavePath + "/" + lsFileName);
                String lsExt = getFileExt(lsFileName);
                if (lsExt.equalsIgnoreCase("jpg") || lsExt.equalsIgnoreCase("jpeg"))
                    photo.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
                else if (lsExt.equalsIgnoreCase("png"))
                    photo.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                else {
                    fOut.close();
                    photo.recycle();
                    return;
                }
            }

            Uri loUri = Uri.fromFile(loFile);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, loUri);
            ctx.startActivity(Intent.createChooser(intent, ctx.getResources().getString(R.string.share)));
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.v("Utl", "shareImageTo() error=" + ex.getMessage());
        }
        if (photo != null)
            photo.recycle();
        if (fOut != null) {
            try {
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Puts plain text on the clipboard, using the text-only clipboard before HONEYCOMB and a
     * ClipData with a fixed label from HONEYCOMB on.
     */
    public static void copyTextTo(Context ctx, String lsBuffer) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            ClipboardManager cmb = (ClipboardManager)
                    ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(lsBuffer);
        }
        else
        {
            android.content.ClipboardManager cmb = (android.content.ClipboardManager)
                    ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText("text label", lsBuffer));
        }
    }


    public static boolean isAlrira(String psName)
    {
        String [] lsPattern = new String[] { "@APITECH.", "@ALRIRA.", "@CALCOMP.", "@CAL-COMP.", "@KINPOGROUP.", "@XYZPRINTING.",
                "@CASTLENET.", "@HIMIRROR.", "@QBITSEMI.", "USER1@MAIL.EXAMPLE" , "USER2@MAIL.EXAMPLE", "USER3@MAIL.EXAMPLE"};

        String upperCaseName = psName.toUpperCase();
        for (String name : lsPattern) {
            if (upperCaseName.contains(name))
                return true;
        }
        return false;
    }

    public static boolean isValidEmail(String psName)
    {

        Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher matcher = pattern.matcher(psName);
        return matcher.matches();
    }

    // 計算日期區間
    public static String addDays(String lsDateTime, int piDays)
    {
        // Adds piDays calendar days in the default zone, going back when the number is negative,
        // and returns the same 14-digit format. Calendar handles month and year rollover. Any
        // parse failure, including null input, returns "".
        try
        {
            SimpleDateFormat myFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = myFormat.parse(lsDateTime);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DATE, piDays);
            return myFormat.format(cal.getTime());
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    static public void clearTalkData(Context ctx, String lsTo)
    {
        // Deletes conversation data older than the retention set for each category. CHAT, INFO and
        // BROADCAST rows older than lsTo minus the configured days are deleted. For CHAT, PHOTO
        // images older than the current time minus the same days are deleted as well. A setting of
        // 0 or less keeps everything in that category, and a non-numeric setting throws and stops
        // the remaining categories, because one catch surrounds all three.
        String lsFromDate;
        String lsToDate;
        int liDays;

        try
        {
            // 個人會話
            liDays = Integer.parseInt(PreferenceForLink.getClearTalkDays(ctx, "clear_talk_chat_days"));
            if (liDays > 0)
            {
                lsToDate = addDays(lsTo, -liDays);
                NKGonLineDBUtl.dbDeleteTalkDays(ctx, "CHAT", lsToDate);
                lsFromDate = addDays(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), -liDays);
                NKGonLineDBUtl.dbDeleteImageDays(ctx, "PHOTO", lsFromDate);
            }
            // 聯絡人資訊
            liDays = Integer.parseInt(PreferenceForLink.getClearTalkDays(ctx, "clear_talk_info_days"));
            if (liDays > 0)
            {
                lsToDate = addDays(lsTo, -liDays);
                NKGonLineDBUtl.dbDeleteTalkDays(ctx, "INFO", lsToDate);
            }
            // 廣播資訊
            liDays = Integer.parseInt(PreferenceForLink.getClearTalkDays(ctx, "clear_talk_broadcast_days"));
            if (liDays > 0)
            {
                lsToDate = addDays(lsTo, -liDays);
                NKGonLineDBUtl.dbDeleteTalkDays(ctx, "BROADCAST", lsToDate);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Same check as getAppExist, but it requests activity info and prints a trace when the package
     * is absent. psUri is looked up as a package name.
     */
    public static boolean checkAppInstall(Context ctx, String psUri)
    {
        // Get a reference to the package manager
        PackageManager lsPackageManager;
        boolean loInstalled;
        lsPackageManager = ctx.getPackageManager();
        try
        {
            // Get the package info for the desired uri
            lsPackageManager.getPackageInfo(psUri, PackageManager.GET_ACTIVITIES);
            loInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // None such uri installed
            loInstalled = false;
            e.printStackTrace();
        }

        // Return our finding
        return loInstalled;
    }

    /**
     * Requests every missing permission in one call, with request code 1, as an activity takes
     * only one request at a time. A result handler reads the permissions and results arrays.
     * ctx must be an Activity.
     */
    public static void getPermission(Context ctx)
    {
        ArrayList<String> missing = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.SEND_SMS);
        }

        if (ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.RECEIVE_SMS);
        }

        if (ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.READ_CONTACTS);
        }

        if (ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.GET_ACCOUNTS);
        }

        if (ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.RECORD_AUDIO);
        }

        // When every permission is already granted, no request is made, so no permission result
        // callback arrives for this call.
        if (!missing.isEmpty())
            ActivityCompat.requestPermissions((Activity) ctx, missing.toArray(new String[0]), 1);
    }

}

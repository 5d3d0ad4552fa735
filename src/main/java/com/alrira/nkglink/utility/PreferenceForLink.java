/*
 * Static helpers that read and write app settings, mostly in the private file named by
 * PreferencesFileName. Notification, font and cleanup settings are read from the default
 * preferences instead. Each call opens the preferences again rather than caching them. Most values
 * are a get/save pair on one key. Saves use apply(), so they return before the value reaches disk,
 * and every save method prints and swallows its exceptions. Some getters also write:
 * getLinkUploadCount, needCheckBroadcast and getSelfIdNameDefault update stored values, so calling
 * them twice can change the result or the stored state.
 */
package com.alrira.nkglink.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class PreferenceForLink {
    /**
     * Name of the private file that holds nearly every value here; clearAll deletes only this file
     * and leaves the default preferences used by getNotifySetup and the font getters untouched.
     */
    public static final String PreferencesFileName = "xLine";

    public static void clearAll(Context ctx) {
        // deleteSharedPreferences exists only from API 24 (N), so on older releases this call does
        // nothing and all stored values survive.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            ctx.deleteSharedPreferences(PreferencesFileName);
        }
    }

    // Moves image files from the old link folder to the new one, only once
    public static void checkMoveLinkImage(Context ctx) {
        // Any failure, such as a map without an IMAGE path or a folder that listFiles cannot read,
        // lands in the catch and leaves the flag unset, so the next call tries the move again.
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            // The flag is written only after the whole loop finishes; if the loop stops early,
            // files already deleted from the old folder are not found again, so a later run moves
            // just the remainder.
            boolean isMoveLinkImage = settings.getBoolean("IS_MOVE_LINK_IMAGE", false);
            if ( isMoveLinkImage ) {
                return;
            }

            HashMap<String, String> oldLinkFilePaht = new HashMap<>();
            // Both Utl helpers fill the given map; only the IMAGE entry, used here as a folder
            // path, matters to this method.
            Utl.getLinkFilePathOld(ctx, oldLinkFilePaht);

            HashMap<String, String> linkFilePaht = new HashMap<>();
            Utl.getLinkFilePath(ctx, linkFilePaht);

            String oldFilePath = oldLinkFilePaht.get("IMAGE");
            String newFilePath = linkFilePaht.get("IMAGE");

            File dir = new File(oldFilePath);
            File[] fs = dir.listFiles();
            for (File file : fs) {
                // Only plain files at the top level move; subfolders and their contents stay in
                // the old folder.
                if (!file.isDirectory()) {
                    String oldName = oldFilePath + "/" + file.getName();
                    String newName = newFilePath + "/" + file.getName();

                    // The copy comes first, so the original is deleted only after Utl.copyFile
                    // returns without throwing; an exception skips the delete and ends the whole
                    // migration.
                    Utl.copyFile(oldName, newName);

                    File deleteFile = new File(oldName);
                    deleteFile.delete();
                }
            }

            settings.edit().putBoolean("IS_MOVE_LINK_IMAGE", true).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getBroadcastLimit(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        // Only the text Y or y counts as true; the default N and any other stored text give false.
        String broadcastLimit = settings.getString("BROADCAST_LIMIT", "N");
        return broadcastLimit != null && broadcastLimit.equalsIgnoreCase("Y");
    }

    public static void saveBroadcastLimit(Context ctx, String broadcastLimit) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            settings.edit().putString("BROADCAST_LIMIT", broadcastLimit).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getDeviceToken(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        String token = settings.getString("DEVICE_TOKEN", "");
        return token;
    }

    public static void saveDeviceToken(Context ctx, String deviceToken) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            settings.edit().putString("DEVICE_TOKEN", deviceToken).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getDeviceTokenFcm(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        // Kept under a key separate from DEVICE_TOKEN, so saving one token never overwrites the
        // other.
        return settings.getString("DEVICE_TOKEN_FCM", "");
    }

    public static void saveDeviceTokenFcm(Context ctx, String deviceToken) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            settings.edit().putString("DEVICE_TOKEN_FCM", deviceToken).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getIsTerminal(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        return settings.getBoolean("IS_TERMINAL", false);
    }

    public static void saveIsTerminal(Context ctx, boolean isTerminal) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            settings.edit().putBoolean("IS_TERMINAL", isTerminal).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getLastTalkDateTime(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        // Returned as stored, not parsed; the empty default means nothing has been saved since the
        // file was created or cleared.
        return settings.getString("LastTalkDateTime", "");
    }

	public static void saveLastTalkDateTime(Context ctx, String lastTalkDateTime) {
		try {
			SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
			settings.edit().putString("LastTalkDateTime", lastTalkDateTime).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    // Counts uploads per day; the counter restarts at 1 on a new day
    public static int getLinkUploadCount(Context ctx) {
        // Stays 0 only when an exception is caught; a normal call returns the stored count plus
        // one, or 1 on a new day.
        int count = 0;
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            String lastUploadDate = settings.getString("UPLOAD_DATE", "");
            // Days are compared by their yyyyMMdd text in the device's default time zone, so the
            // count resets once the local date changes.
            SimpleDateFormat ft = new SimpleDateFormat("yyyyMMdd");
            Date dNow = new Date();
            String NowDay = ft.format(dNow);

            boolean isSameDay = NowDay.equals(lastUploadDate);

            if ( isSameDay ) {
                // For example, if UPLOAD_DATE holds today's text and UPLOAD_COUNT is 4, the method
                // returns and stores 5. If it holds yesterday's text, the count returns to 1
                // whatever was stored.
                count = settings.getInt("UPLOAD_COUNT", 0) + 1;
            } else {
                count = 1;
            }

            // Date and count go through one editor, so they are applied together; because each
            // call stores a new count, calling this only to read the count also records an upload.
            settings.edit().putString("UPLOAD_DATE", NowDay).putInt("UPLOAD_COUNT", count).apply();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static boolean getOnlyMessageDevice(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        return settings.getBoolean("ONLY_MESSAGE_DEVICE", false);
    }

    public static void saveOnlyMessageDevice(Context ctx, boolean onlyMessageDevice) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            settings.edit().putBoolean("ONLY_MESSAGE_DEVICE", onlyMessageDevice).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getOnlyWifi(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        // Read here and written by saveOnlyWifi further down; both use the ONLY_WIFI key, which
        // defaults to false.
        return settings.getBoolean("ONLY_WIFI", false);
    }

    public static String getPortraitDateTime(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        return settings.getString("PORTRAIT_UPD", "");
    }

    public static void savePortraitDateTime(Context ctx, String dateTime) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            settings.edit().putString("PORTRAIT_UPD", dateTime).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void getSelfIdName(Context ctx, HashMap<String, String> idName) {
        // Any package name other than com.alrira.nkglink, compared ignoring case, takes the
        // default path, which can look up and save a name. The matching package only reads stored
        // values and may return empty ID and NAME.
        if (!ctx.getPackageName().equalsIgnoreCase("com.alrira.nkglink")) {
            getSelfIdNameDefault(ctx, idName);
        } else {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            String selfId = settings.getString("ID", "");
            String selfName = settings.getString("NAME", "");

            idName.put("ID", selfId);
            idName.put("NAME", selfName);

            // These font sizes come from the xLine file, while getTalkFontSzie and
            // getBroadcastFontSize read other keys from the default preferences, so the two
            // sources can disagree.
            idName.put("TALK_FONT_SIZE", settings.getString("TALK_FONT_SIZE", "2"));
            idName.put("BROADCAST_FONT_SIZE", settings.getString("BROADCAST_FONT_SIZE", "1"));
        }
    }

    public static void getSelfIdNameDefault(Context ctx, HashMap<String, String> idName) {
        // Fills idName with ID, NAME and both font sizes; the device e-mail id is the fallback for
        // ID, and a missing NAME is looked up and then saved.
        String emailId = Utl.getEmailId(ctx);

        // Part of the e-mail before "@", used as the fallback name
        String emailName = "";
        // For example, name@host gives name, an id without @ is used whole, and an empty id leaves
        // emailName empty.
        if (emailId.length() > 0) {
            int idx = emailId.indexOf("@");
            if (idx >= 0) {
                emailName = emailId.substring(0, idx);
            } else {
                emailName = emailId;
            }
        }

        String selfName = "";

        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        // A stored ID wins; emailId is used only when no ID has been saved, so this method never
        // replaces a saved ID with the device e-mail.
        idName.put("ID", settings.getString("ID", emailId));
        selfName = settings.getString("NAME", "");

        if (selfName == null || selfName.length() == 0) {
            // The lookup uses the stored ID when there is one, otherwise the e-mail id.
            String nameTemp = Utl.getNameWithEmail(ctx, settings.getString("ID", emailId));
            // An empty lookup falls back to the e-mail prefix. If that is empty too, an empty name
            // is saved and the lookup runs again on every call.
            if (nameTemp.length() == 0)
                selfName = emailName;
            else
                selfName = nameTemp;

            // Saves the name under the ID in use, storing the e-mail id only when no ID is stored,
            // so the next call finds a name and skips this lookup.
            saveIdName(ctx, settings.getString("ID", emailId), selfName);
        }

        idName.put("NAME", selfName);

        idName.put("TALK_FONT_SIZE", settings.getString("TALK_FONT_SIZE", "2"));
        idName.put("BROADCAST_FONT_SIZE", settings.getString("BROADCAST_FONT_SIZE", "1"));
    }

    public static void saveIdName(Context ctx, String id, String name) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            // Each non-null value gets its own editor and apply, so ID and NAME are not written as
            // one unit; a null argument leaves that key as it was.
            if (id != null)
                settings.edit().putString("ID", id).apply();

            if (name != null)
                settings.edit().putString("NAME", name).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getShowUpdateDoc(Context ctx, String key) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        // The caller picks the key, and it lives in the same file as every fixed key here. The
        // flag is false until saveShowUpdateDoc sets it, and only clearAll removes it.
        return settings.getBoolean(key, false);
    }

    public static void saveShowUpdateDoc(Context ctx, String key) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            settings.edit().putBoolean(key, true).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getServerGMT(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        return settings.getString("SERVER_GMT", "");
    }

    public static void saveServerGMT(Context ctx, String serverGMT) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            settings.edit().putString("SERVER_GMT", serverGMT).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getServerLocation(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        // Falls back to TAIWAN when nothing is saved, unlike most string getters here, which
        // default to empty text.
        return settings.getString("SERVER_LOCATION", "TAIWAN");
    }

    public static void saveServerLocation(Context ctx, String serverLocation) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            settings.edit().putString("SERVER_LOCATION", serverLocation).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getSocketOnline(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        return settings.getBoolean("SOCKET_ONLINE", false);
    }

    public static void saveSocketOnline(Context ctx, boolean isOnline) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            settings.edit().putBoolean("SOCKET_ONLINE", isOnline).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getTotalNotifyCount(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        return settings.getInt("TOTAL_NOTIFY_COUNT", 0);
    }

    public static void saveTotalNotifyCount(Context ctx, int totalNotifyCount) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            settings.edit().putInt("TOTAL_NOTIFY_COUNT", totalNotifyCount).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getSyncTime(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        return settings.getInt("SYNC_TIME", 0);
    }

    public static void saveSyncTime(Context ctx, int syncTime) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            settings.edit().putInt("SYNC_TIME", syncTime).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void getVerifyInfo(Context ctx, HashMap<String, Object> result) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        // IS_RUN_VERIFY is only ever set to true, by saveIsRunVerify; saveVerifyInfo stores the
        // country code and mobile without touching this flag.
        boolean isRunVerify = settings.getBoolean("IS_RUN_VERIFY", false);
        String countryCode = settings.getString("COUNTRY_CODE", "");
        String mobile = settings.getString("MOBILE", "");

        // The map holds Object because it mixes a Boolean with two Strings, so callers must cast
        // each value according to its key.
        result.put("IS_RUN_VERIFY", isRunVerify);
        result.put("COUNTRY_CODE", countryCode);
        result.put("MOBILE", mobile);
    }

    public static void saveVerifyInfo(Context ctx, String countryCode, String mobile) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            // Both values go through one editor, so they are applied together.
            settings.edit()
                    .putString("COUNTRY_CODE", countryCode)
                    .putString("MOBILE", mobile)
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void getNotifySetup(Context ctx, HashMap<String, String> setup) {
        // These options live in the default preferences, not the xLine file, so clearAll does not
        // reset them.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean personal_notify = prefs.getBoolean("message_personal_notify", true);
        boolean personal_sound = prefs.getBoolean("message_personal_sound", true);
        boolean personal_vibrate = prefs.getBoolean("message_personal_vibrate", true);
        boolean personal_flash = prefs.getBoolean("message_personal_flash", true);
        // Values go into the map as the strings true or false, not as booleans, so callers compare
        // or parse text.
        setup.put("MESSAGE_PERSONAL_NOTIFY", String.valueOf(personal_notify));
        setup.put("MESSAGE_PERSONAL_SOUND", String.valueOf(personal_sound));
        setup.put("MESSAGE_PERSONAL_VIBRATE", String.valueOf(personal_vibrate));
        setup.put("MESSAGE_PERSONAL_FLASH", String.valueOf(personal_flash));

        boolean group_notify = prefs.getBoolean("message_group_notify", true);
        boolean group_sound = prefs.getBoolean("message_group_sound", true);
        boolean group_vibrate = prefs.getBoolean("message_group_vibrate", true);
        boolean group_flash = prefs.getBoolean("message_group_flash", true);
        setup.put("MESSAGE_GROUP_NOTIFY", String.valueOf(group_notify));
        setup.put("MESSAGE_GROUP_SOUND", String.valueOf(group_sound));
        setup.put("MESSAGE_GROUP_VIBRATE", String.valueOf(group_vibrate));
        setup.put("MESSAGE_GROUP_FLASH", String.valueOf(group_flash));

        // Broadcast options default to false, while the personal and group options above default
        // to true.
        boolean broadcast_notify = prefs.getBoolean("message_broadcast_notify", false);
        boolean broadcast_sound = prefs.getBoolean("message_broadcast_sound", false);
        boolean broadcast_vibrate = prefs.getBoolean("message_broadcast_vibrate", false);
        boolean broadcast_flash = prefs.getBoolean("message_broadcast_flash", false);

        setup.put("MESSAGE_BROADCAST_NOTIFY", String.valueOf(broadcast_notify));
        setup.put("MESSAGE_BROADCAST_SOUND", String.valueOf(broadcast_sound));
        setup.put("MESSAGE_BROADCAST_VIBRATE", String.valueOf(broadcast_vibrate));
        setup.put("MESSAGE_BROADCAST_FLASH", String.valueOf(broadcast_flash));
    }

    public static String getTalkFontSzie(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Returned as text with default 2; it is not parsed or range-checked here.
        return prefs.getString("talk_font_size", "2");
    }

    public static String getBroadcastFontSize(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString("broadcast_font_size", "1");
    }

    public static String getClearTalkDays(Context ctx, String keyName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // keyName picks the setting to read; a missing key yields the text 0.
        return prefs.getString(keyName, "0");
    }

    // True once per day; the check date is stored on the first call of the day
    public static boolean needCheckBroadcast(Context ctx) {
        boolean needCheck = false;

        SharedPreferences.Editor ed;
        SimpleDateFormat ft = new SimpleDateFormat("yyyyMMdd");
        Date dNow = new Date();
        String NowDay = ft.format(dNow);

        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        String lastDate = settings.getString("BROADCAST_LIMIT_DATE", "");

        // For example, with BROADCAST_LIMIT_DATE empty or holding yesterday's text, the first call
        // today returns true and stores today; every later call on the same day returns false.
        if (!NowDay.equals(lastDate)) {
            needCheck = true;
        } else {
            needCheck = false;
        }

        // apply updates the in-memory copy at once, so a call right after this one already sees
        // today's date. A true result marks the day as checked even if the caller never runs its
        // check.
        if (needCheck) {
            try {
                ed = settings.edit();
                ed.putString("BROADCAST_LIMIT_DATE", NowDay);
                ed.apply();
            } catch (Exception e) {
                e.printStackTrace();
                Log.v("Utl", "needCheckBroadcast error : " + e.getMessage() );
            }
        }

        return needCheck;
    }

    public static void saveOnlyWifi(Context ctx, boolean onlyWifi) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            settings.edit().putBoolean("ONLY_WIFI", onlyWifi).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveIsRunVerify(Context ctx) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            // Only sets the flag to true; no method here sets it back to false.
            settings.edit().putBoolean("IS_RUN_VERIFY", true).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getUpdateChat(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        // UPDATE_CHAT, UPDATE_FRIEND and UPDATE_INFO are plain flags: each getter defaults to
        // false, and only the matching save method changes it.
        return settings.getBoolean("UPDATE_CHAT", false);
    }

    public static void saveUpdateChat(Context ctx, boolean isUpdate) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            settings.edit().putBoolean("UPDATE_CHAT", isUpdate).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getUpdateFriend(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        return settings.getBoolean("UPDATE_FRIEND", false);
    }

    public static void saveUpdateFriend(Context ctx, boolean isUpdate) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            settings.edit().putBoolean("UPDATE_FRIEND", isUpdate).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getUpdateInfo(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        return settings.getBoolean("UPDATE_INFO", false);
    }

    public static void saveUpdateInfo(Context ctx, boolean isUpdate) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            settings.edit().putBoolean("UPDATE_INFO", isUpdate).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public static boolean getOTG(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
		// Defaults to false until saveOTG stores a value.
		return settings.getBoolean("OTG", false);
	}

	public static void saveOTG(Context ctx, boolean otg) {
		try {
			SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
			settings.edit().putBoolean("OTG",otg).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public static String getUUID(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        // Empty until saveUUID is called; this class never generates a UUID itself.
        return settings.getString("UUID", "");
    }

    public static void saveUUID(Context ctx, String uuid) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
            settings.edit().putString("UUID", uuid).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

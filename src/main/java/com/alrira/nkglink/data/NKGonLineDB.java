/*
 * Creates and migrates the app's SQLite database file through one shared SQLiteOpenHelper. A fresh
 * install builds the version 1 schema and then runs every numbered step in order. An existing
 * database runs only the steps above its stored version, so both paths end at the same schema.
 * Each step creates tables, adds columns to tables made by earlier steps, or rewrites existing
 * rows, so the steps only work in ascending order. Callers get the helper through getInstance
 * rather than constructing it.
 */
package com.alrira.nkglink.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NKGonLineDB extends SQLiteOpenHelper {

    /**
     * Created on first use and then shared by every caller for the life of the process.
     */
    private static NKGonLineDB instance;

    /**
     * Builds the helper from the application context on the first call, so the shared instance
     * does not keep an Activity alive. Later calls ignore the context passed in and return the
     * same object.
     */
    public static NKGonLineDB getInstance(Context context)
    {
        if( instance == null )
            instance = new NKGonLineDB( context.getApplicationContext() );
        return instance;
    }

    private NKGonLineDB(Context context) {
        // The version number must equal the highest updateTableV step. Raising it to 18 makes
        // SQLiteOpenHelper call onUpgrade with oldVersion 17, so a new step must also be added to
        // both onCreate and onUpgrade. A null factory means the default cursor factory.
        super(context, "link.db", null, 17);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Order matters because later steps depend on earlier ones. For example, updateTableV14
        // alters INFO, which exists only after updateTableV11, and updateTableV15 rewrites IMAGE,
        // which updateTableV4 creates.
        createTableV1(db);
        updateTableV2(db);
        updateTableV3(db);
        updateTableV4(db);
        updateTableV5(db);
        updateTableV6(db);
        updateTableV7(db);
        updateTableV8(db);
        updateTableV9(db);
        updateTableV10(db);
        updateTableV11(db);
        updateTableV12(db);
        updateTableV13(db);
        updateTableV14(db);
        updateTableV15(db);
        updateTableV16(db);
        updateTableV17(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 從第1版本升級到第2版本
        if (oldVersion < 2) {
            updateTableV2(db);
        }
        // 從第2版本升級到第3版本
        if (oldVersion < 3) {
            updateTableV3(db);
        }
        // 從第3版本升級到第4版本
        if (oldVersion < 4) {
            updateTableV4(db);
        }
        // 從第4版本升級到第5版本
        if (oldVersion < 5) {
            updateTableV5(db);
        }
        // 從第5版本升級到第6版本
        if (oldVersion < 6) {
            updateTableV6(db);
        }
        // 從第6版本升級到第7版本
        if (oldVersion < 7) {
            updateTableV7(db);
        }
        // 從第7版本升級到第8版本
        if (oldVersion < 8) {
            updateTableV8(db);
        }
        // 從第8版本升級到第9版本
        if (oldVersion < 9) {
            updateTableV9(db);
        }
        // 從第9版本升級到第10版本
        if (oldVersion < 10) {
            updateTableV10(db);
        }
        // 從第10版本升級到第11版本
        if (oldVersion < 11) {
            updateTableV11(db);
        }
        // 從第11版本升級到第12版本
        if (oldVersion < 12) {
            updateTableV12(db);
        }
        // 從第12版本升級到第13版本
        if (oldVersion < 13) {
            updateTableV13(db);
        }
        // 從第13版本升級到第14版本
        if (oldVersion < 14) {
            updateTableV14(db);
        }
        // 從第14版本升級到第15版本
        if (oldVersion < 15) {
            updateTableV15(db);
        }
        // 從第15版本升級到第16版本
        if (oldVersion < 16) {
            updateTableV16(db);
        }
        // 從第16版本升級到第17版本
        if (oldVersion < 17) {
            updateTableV17(db);
        }
    }

    private void createTableV1(SQLiteDatabase db)
    {
        // The autoincrement _ID key lets several TALK rows share the same ID, and the counts start
        // at 0.
        db.execSQL("CREATE TABLE TALK (" +
                "_ID INTEGER PRIMARY KEY autoincrement," +

                "ID               TEXT," +
                "NAME             TEXT," +
                "SAY_ID 			   TEXT," +
                "IS_GROUP         INTEGER " + " DEFAULT " + " 0," +
                "DATE_TIME        TEXT," +

                "TYPE             TEXT," +
                "TALK             TEXT," +
                "RECEIVE_COUNT    INTEGER " + " DEFAULT " + " 0," +
                "READ_COUNT       INTEGER " + " DEFAULT " + " 0)");

        // FRIEND is keyed by ID, so SQLite rejects a second row with the same ID.
        db.execSQL("CREATE TABLE FRIEND (" +

                "ID         	TEXT" + "   PRIMARY KEY,"+
                "NAME       	TEXT," +
                "IS_GROUP   	INTEGER " + " DEFAULT " + " 0," +
                "DATE_TIME  	TEXT," +
                "TALK       	TEXT," +
                "PHOTO      	BLOB," +
                "TALK_NAME   	TEXT," +
                "IS_READ       INTEGER " + " DEFAULT " + " 0)");

        // MEMBER, GROUP_TALK and GROUP_WORK have no key, so they accept duplicate rows.
        db.execSQL("CREATE TABLE MEMBER (" +

                "GROUP_ID   TEXT," +
                "EMAIL_ID   TEXT," +
                "IS_CONFIRM INTEGER  DEFAULT  0)");

        db.execSQL("CREATE TABLE GROUP_TALK (" +
                "GROUP_ID      TEXT," +
                "TARGET_ID     TEXT," +
                "DATE_TIME     TEXT,"+
                "TYPE          TEXT,"+
                "TALK          TEXT)");

        db.execSQL("CREATE TABLE GROUP_WORK (" +
                "GROUP_ID      TEXT," +
                "TARGET_ID     TEXT," +
                "WORK_ID       TEXT,"+
                "WORK_CODE     TEXT)");
    }

    private void updateTableV2(SQLiteDatabase db)
    {
        // ADD COLUMN with a DEFAULT fills that value into every existing row. Columns added
        // without one read as NULL in existing rows.
        db.execSQL("ALTER TABLE FRIEND ADD COLUMN " + "GROUP_DATE TEXT DEFAULT ''");
        db.execSQL("ALTER TABLE FRIEND ADD COLUMN " + "GROUP_ADMIN TEXT DEFAULT ''");

        db.execSQL("ALTER TABLE MEMBER ADD COLUMN " + "NAME TEXT DEFAULT ''");
        db.execSQL("ALTER TABLE MEMBER ADD COLUMN " + "FRIEND_TYPE INTEGER DEFAULT  0");

        db.execSQL("CREATE TABLE ALREADY_READ (" +
                "TARGET_ID     TEXT," +
                "DATE_TIME  	TEXT)");
    }

    private void updateTableV3(SQLiteDatabase db)
    {
        // GROUP_NAME is the key, so each broadcast group name is stored once. In
        // BROADCAST_CONTENT, SEND starts as 'N'.
        db.execSQL("CREATE TABLE BROADCAST_GROUP (" +
                "GROUP_NAME    TEXT PRIMARY KEY," +
                "GROUP_COUNT   INTEGER)");

        db.execSQL("CREATE TABLE BROADCAST_CONTENT (" +
                "_ID INTEGER PRIMARY KEY autoincrement," +
                "TYPE             TEXT," +
                "ID               TEXT," +
                "NAME             TEXT," +
                "DATE_TIME        TEXT," +
                "CONTENT          TEXT," +
                "SEND             TEXT " + " DEFAULT " + " 'N')");
    }

    private void updateTableV4(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IMAGE (" +
                "_ID INTEGER PRIMARY KEY autoincrement," +
                "ID               TEXT," +
                "FILE_NAME        TEXT," +
                "WIDTH            INTEGER," +
                "HEIGHT           INTEGER," +
                "TYPE             TEXT," +
                "KIND             TEXT," +
                "PHOTO            BLOB)");

        db.execSQL("ALTER TABLE TALK ADD COLUMN " + "SEND TEXT DEFAULT 'N'");
    }

    private void updateTableV5(SQLiteDatabase db)
    {
        // KIND keys the table, so there is one row per kind, and DOWNLOAD starts at 'N'.
        db.execSQL("CREATE TABLE EMOTICONS (" +
                "KIND             TEXT PRIMARY KEY," +
                "NAME             TEXT," +
                "DOWNLOAD         TEXT" + " DEFAULT " + " 'N'," +
                "NUMBER           INTEGER)");
    }

    private void updateTableV6(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE MEMBER ADD COLUMN " + "ANONYMOUS TEXT DEFAULT ''");
    }

    private void updateTableV7(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE MAP_FILE (" +
                "ONLY_NAME        TEXT PRIMARY KEY," +
                "SOURCE_NAME      TEXT," +
                "SOURCE_LENGTH    TEXT," +
                "LOAD             TEXT)");
    }

    private void updateTableV8(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE FRIEND ADD COLUMN " + "IS_NOTIFY TEXT");
        db.execSQL("ALTER TABLE FRIEND ADD COLUMN " + "NOTIFY_FILE TEXT");
        db.execSQL("ALTER TABLE FRIEND ADD COLUMN " + "NOTIFY_TITLE TEXT");
    }

    private void updateTableV9(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE FRIEND ADD COLUMN " + "PORTRAIT_UPD TEXT");
    }

    private void updateTableV10(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE TALK ADD COLUMN " + "SERVER_DATE_TIME TEXT");

        // The new column is NULL in every existing row, so this copies DATE_TIME into all of them.
        // Rows written after this step are not touched.
        db.execSQL("UPDATE TALK SET " +
                "SERVER_DATE_TIME=DATE_TIME " +
                "WHERE SERVER_DATE_TIME IS NULL");

        db.execSQL("ALTER TABLE TALK ADD COLUMN " + "SELF TEXT DEFAULT 'Y'");

        // Indexes TALK by ID, so lookups and filters on that column avoid a full table scan.
        db.execSQL("CREATE INDEX I01_TALK ON TALK(ID)");

        db.execSQL("ALTER TABLE FRIEND ADD COLUMN " + "CHECK_DATA TEXT DEFAULT 'N'");

        db.execSQL("ALTER TABLE ALREADY_READ ADD COLUMN " + "GROUP_ID TEXT");
    }

    private void updateTableV11(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE INFO (" +
                "ID            TEXT," +
                "NAME          TEXT," +
                "DATE_TIME     TEXT," +
                "TALK          TEXT," +
                "IS_READ       INTEGER " + " DEFAULT " + " 0," +
                "PRIMARY KEY (ID,NAME))");

        // On a fresh install FRIEND is still empty at this point, so the insert adds nothing.
        // DISTINCT over ID and NAME matches the composite key. Any failure is only printed, and
        // the migration continues without the copy.
        try
        {
            db.execSQL("INSERT INTO INFO(ID,NAME) " +
                    "SELECT DISTINCT ID,NAME FROM FRIEND WHERE ID='ORACLE'");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void updateTableV12(SQLiteDatabase db)
    {
        // The default is fixed at the moment this step runs, as a 14-digit local timestamp of
        // year, month, day, 24-hour hour, minute and second. Every existing IMAGE row gets that
        // same value, and so does any later insert that leaves DATE_TIME out.
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        db.execSQL("ALTER TABLE IMAGE " + "ADD COLUMN DATE_TIME TEXT DEFAULT '"+ now  +"'");
    }

    private void updateTableV13(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE FRIEND ADD COLUMN " + "LAST_KEYIN TEXT");
    }

    private void updateTableV14(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE INFO ADD COLUMN TO_RECEIVE" + " INTEGER DEFAULT 1");
    }

    private void updateTableV15(SQLiteDatabase db)
    {
        // Upper-cases the ID, name and type fields of every existing row, so comparisons against
        // upper-case values match them. Rows added after this step are not changed by it.
        db.execSQL("UPDATE TALK SET " +
                "ID=UPPER(ID),SAY_ID=UPPER(SAY_ID),TYPE=UPPER(TYPE)");

        db.execSQL("UPDATE IMAGE SET " +
                "ID=UPPER(ID),FILE_NAME=UPPER(FILE_NAME)," +
                "TYPE=UPPER(TYPE),KIND=UPPER(KIND)");
    }

    private void updateTableV16(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE FRIEND ADD COLUMN STICKY" + " INTEGER DEFAULT 0");

        // Marks two fixed friend IDs as sticky and leaves every other row at 0. If neither ID
        // exists, as on a fresh install, nothing changes.
        db.execSQL("UPDATE FRIEND SET STICKY=1" +
                " WHERE ID='USER1@MAIL.EXAMPLE20170212095310'");

        db.execSQL("UPDATE FRIEND SET STICKY=1" +
                " WHERE ID='USER2@MAIL.EXAMPLE20140624150137'");
    }

    private void updateTableV17(SQLiteDatabase db)
    {
        // Both new columns read NULL in existing rows.
        db.execSQL("ALTER TABLE FRIEND ADD COLUMN EXT_NO TEXT");
        db.execSQL("ALTER TABLE FRIEND ADD COLUMN OTHER TEXT");
    }
}

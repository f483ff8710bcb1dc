/*
 * Opens the message_center.db SQLite file at schema version 1 and creates the table on first open
 * by running MessageCenterColumn.CREATE_SQL. Callers reach it through the public one-argument
 * constructor.
 */
package cn.com.alnevex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixnodor.agent.app.mobile.g2.SQLiteDatabaseInjector;

public class MessageCenterDBHelper extends SQLiteOpenHelper {
    // 数据库名
    private static final String DB_NAME = "message_center.db";
    // 数据库版本号
    private static final int DB_VERSION = 1;

    public MessageCenterDBHelper(Context context){
        this(context,DB_NAME,null,DB_VERSION);

    }
    /**
     * The name and version parameters are ignored; DB_NAME and DB_VERSION are always passed to the
     * superclass, and the given factory is null from the public constructor.
     */
    private MessageCenterDBHelper(Context context,String name,SQLiteDatabase.CursorFactory factory,int version){
        super(context,DB_NAME,factory,DB_VERSION);
    }



    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Exceptions from the create statement are logged and not rethrown, so opening the
        // database goes on even if the table was not made.
        try {
            Log.i("DEBUG_TEST","onCreate CREATE_SQL begin");
            SQLiteDatabaseInjector.execSQL(sqLiteDatabase,MessageCenterColumn.CREATE_SQL);
            Log.i("DEBUG_TEST","onCreate CREATE_SQL end");
        } catch (Exception e) {
            Log.i("DEBUG_TEST","onCreate CREATE_SQL exception:"+e);
        }
    }

    /**
     * At version 1 there is nothing to migrate, and this body leaves existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}

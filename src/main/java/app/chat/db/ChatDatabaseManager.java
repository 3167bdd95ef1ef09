/*
 * Keeps one shared SQLiteOpenHelper for the chat database behind a static reference count. acquire
 * creates the singleton on first use and counts each caller. release closes the helper and clears
 * the singleton once the count reaches zero. The schema has three tables: one-to-one messages,
 * alarm history and group messages. On any version change onUpgrade drops all three and recreates
 * them, so stored rows are discarded rather than migrated.
 */
package app.chat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 应用程序的数据库封装类，本类用于数据库的创建和版本更新时更新表结构的操作.
 */
public class ChatDatabaseManager {
	public static final String logTag = "c";
	/**
	 * Number of acquire calls not yet matched by release. It is static, so every DAO sharing the
	 * manager shares this one count.
	 */
	private static int refCount = 0;
	private OpenHelper helper = null;
	private static ChatDatabaseManager instance = null;

	private static class OpenHelper extends SQLiteOpenHelper {
		public OpenHelper(Context ctx) {
			// Changing this version number makes the next open run onUpgrade, which wipes and
			// recreates every table listed in dropTables.
			super(ctx, "rainbowchat_pro.db", null, 14);
		}

		/**
		 * 创建数据库表结构
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(ChatDatabaseManager.logTag, "Create Database.");
			ChatDatabaseManager.createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			Log.d(ChatDatabaseManager.logTag, "Upgrade Database.");
			ChatDatabaseManager.dropTables(db, oldVersion, newVersion);
			// Recreating right after the drop leaves a schema identical to createTables, with all
			// tables empty.
			onCreate(db);
		}
	}

	/**
	 * No file is opened here; SQLiteOpenHelper creates, upgrades or opens the file lazily on the
	 * first getDatabase call.
	 */
	private ChatDatabaseManager(Context ctx) {
		// 将数据库创建或打开请求接口new出来，真正的数据库创建或打开在SQLiteOpenHelper::getReadableDatabase()或
		// getWritableDatabase()方法
		helper = new OpenHelper(ctx);
	}

	/**
	 * 获取单例并增加引用计数.
	 *
	 * @param ctx
	 * @return
	 */
	public static synchronized ChatDatabaseManager acquire(Context ctx) {
		// Only the first caller's Context is used; later calls reuse the existing instance and
		// just bump the count.
		if (instance == null)
			instance = new ChatDatabaseManager(ctx);
		refCount++;
		return instance;
	}

	/**
	 * 减少引用计数，计数归零时关闭数据库.
	 */
	public void release() {
		// Example: after two acquire calls the count is 2. The first release drops it to 1 and
		// leaves the database open; the second drops it to 0 and closes it. The finally block
		// resets the count to 0, so an extra release cannot leave it negative.
		if (--refCount <= 0) {
			try {
				if (instance != null) {
					helper.close();
					// Clearing the singleton makes the next acquire build a new manager with a new
					// helper.
					instance = null;
				}
			} catch (Exception e) {
				Log.w(logTag, e);
			} finally {
				refCount = 0;
			}
		}
	}

	/**
	 * Each call goes through the helper, so the first call may trigger onCreate or onUpgrade
	 * before returning.
	 */
	public SQLiteDatabase getDatabase(boolean writable) {
		if (writable)
			return helper.getWritableDatabase();
		return helper.getReadableDatabase();
	}

	/**
	 * 将原有数据库表结构删除，以便创建最新版本的数据库结构时使用(注意：本方法执行后，数据库中数据将全部丢失!).
	 *
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void dropTables(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		Log.d(logTag, "开始删除之前的数据库表结构.");

		// These drops must cover every table createTables builds. Its plain CREATE TABLE
		// statements fail if a table already exists.
		db.execSQL("DROP TABLE IF EXISTS chat_msg");
		db.execSQL("DROP TABLE IF EXISTS alarms_history");
		db.execSQL("DROP TABLE IF EXISTS groupchat_msg");
	}

	/**
	 * 创建数据库表结构.
	 * 
	 * @param db
	 */
	public static void createTables(SQLiteDatabase db) {
		Log.d(logTag, "新建数据库表结构.");

		// _update_time defaults to local time when a row is inserted. The DAOs' 15-day load and
		// expiry filters compare against this column, not against date.
		db.execSQL("CREATE TABLE chat_msg ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,_uid TEXT  ,senderId TEXT,senderDisplayName TEXT,date INTEGER,msgType TEXT,finger_print_of_protocal TEXT,text TEXT,quote_fp TEXT,quote_sender_uid TEXT,quote_sender_nick TEXT,quote_status INTEGER,quote_content TEXT,quote_type INTEGER,_update_time TIMESTAMP default (datetime('now', 'localtime')))");
		db.execSQL("CREATE TABLE alarms_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,alarmType TEXT,dataId TEXT  ,title TEXT,alarm_content TEXT,date INTEGER,flag_num TEXT,extra_string1 TEXT,is_always_top TEXT,is_at_me TEXT,_update_time TIMESTAMP default (datetime('now', 'localtime')))");
		db.execSQL("CREATE TABLE groupchat_msg ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,_gid TEXT ,senderId TEXT ,senderDisplayName TEXT,date INTEGER,msgType TEXT,finger_print_of_protocal TEXT,finger_print_of_parent TEXT,text TEXT,quote_fp TEXT,quote_sender_uid TEXT,quote_sender_nick TEXT,quote_status INTEGER,quote_content TEXT,quote_type INTEGER,_update_time TIMESTAMP default (datetime('now', 'localtime')))");
	}
}

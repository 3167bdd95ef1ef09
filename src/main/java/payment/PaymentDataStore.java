/*
 * Stores payment records in one SQLite table, keyed by an auto-incremented key_id. Call open()
 * first to get the writable database. Then use insert, delete by key or queryAll, and call close()
 * when done. All three data methods use the db field, which open() sets and close() sets back to
 * null, so they only work between those two calls.
 */
package payment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地暂存的付款记录（待提交给服务端的订单或充值记录）：每行是记录的JSON（content）和它的类名（cls_name），
 * 主键为key_id。服务端确认后删除。
 */
public class PaymentDataStore
{
	private static final String DB_NAME = "payment_cache.db";
	private static final String TABLE = "payment_cache";

	private static class Helper extends SQLiteOpenHelper
	{
		Helper(Context context)
		{
			// Schema version 1: onCreate builds the table only when the database file does not
			// exist yet.
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// AUTOINCREMENT stops a deleted key_id from being handed out again. NOT NULL makes an
			// insert with a null content or class name fail.
			db.execSQL("CREATE TABLE " + TABLE
					+ " (key_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT NOT NULL, cls_name TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	private final Helper helper;
	private SQLiteDatabase db = null;

	public PaymentDataStore(Context context)
	{
		// The application context is kept instead of the caller's context, so the helper does not
		// hold on to a screen.
		helper = new Helper(context.getApplicationContext());
	}

	public PaymentDataStore open()
	{
		db = helper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		helper.close();
		db = null;
	}

	/** @return 新行的key_id */
	public long insert(String content, String className)
	{
		ContentValues cv = new ContentValues();
		cv.put("content", content);
		cv.put("cls_name", className);
		// SQLiteDatabase.insert returns -1 instead of a key when the row cannot be written.
		return db.insert(TABLE, null, cv);
	}

	/** @return 删除的行数 */
	public int delete(String keyId)
	{
		// The key arrives as text. SQLite's integer affinity on key_id turns a numeric string such
		// as "5" into 5 for the comparison.
		return db.delete(TABLE, "key_id = ?", new String[]{keyId});
	}

	/** 所有行（列key_id、content、cls_name），按key_id先后 */
	public Cursor queryAll()
	{
		// The caller owns the returned cursor and must read it before close().
		return db.query(TABLE, new String[]{"key_id", "content", "cls_name"}, null, null, null, null, "key_id");
	}
}

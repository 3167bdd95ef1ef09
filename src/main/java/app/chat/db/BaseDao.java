/*
 * Base class for the table DAOs. A subclass names its table and calls openDatabase to take a
 * reference on the shared ChatDatabaseManager. It then runs inserts, deletes, updates and queries
 * through that manager, and calls close to hand the reference back.
 */
package app.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

/**
 * 数据库DAO基类.
 */
public abstract class BaseDao
{
	protected Context context = null;
	
	public BaseDao(Context context)
	{
		this.context = context;
	}
	
	public abstract String getTableName();
	
	protected ChatDatabaseManager database = null;
	
	public void openDatabase()
	{
		// Each call takes one more reference from the manager's count, so each openDatabase needs
		// a matching close to keep the count balanced.
		this.database = ChatDatabaseManager.acquire(this.context);
	}
	
	public void close()
	{
		// If openDatabase was never called, this does nothing; the row methods below would then
		// throw NullPointerException.
		if (this.database != null)
			this.database.release();
	}

	public long insertRow(String table, String nullColumnHack, ContentValues values)
	{
		return this.database.getDatabase(true).insert(table, nullColumnHack, values);
	}

	public long deleteRows(String table, String whereClauseStr)
	{
		return this.database.getDatabase(true).delete(table, whereClauseStr, null);
	}

	public Cursor queryRows(String[] columns, String selection)
	{
		// Unlike the other row methods, this always queries this DAO's own table. The caller owns
		// the returned Cursor and must close it.
		return this.database.getDatabase(false).query(this.getTableName(), columns, selection, null, null, null, null);
	}

	public long updateRows(String table, ContentValues values, String whereClauseStr)
	{
		return this.database.getDatabase(true).update(table, values, whereClauseStr, null);
	}

	/**
	 * 取出当前登录用户的uid.
	 * @return
	 */
	public String getCurrentUserUid()
	{
		UserEntity user = MyApplication.getInstanceFrom(this.context).getHelper().getLocalUserInfo();
		// Returns null when no local user info is available.
		return user!=null?user.getUser_uid():null;
	}
}

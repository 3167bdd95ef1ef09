/*
 * Stores each account's alarm history rows in the SQLite table "alarms_history" through BaseDao,
 * keyed within an account by alarm type plus dataId. Each public method first asks
 * getCurrentUserUid for the account and adds that uid to every query, update and delete, so one
 * user's rows are never touched from another user's session. The flags is_always_top and is_at_me
 * are written as "1" or SQL NULL and read back by comparing with "1". findHistory also filters on
 * whether is_always_top is null. When there is no current user or the alarm is null, the public
 * methods return -1 (deleteRecord returns 0).
 */
package com.selsatec.chat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import alarm.AlarmItem;
import app.chat.db.BaseDao;
import util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AlarmsHistoryTable extends BaseDao
{
	private static final String TAG = AlarmsHistoryTable.class.getSimpleName();
	
	//---------------------------------------------------------------------- Instance
	private static AlarmsHistoryTable __INSTANCE = null;
	
	//---------------------------------------------------------------------- Methods
	public static AlarmsHistoryTable getInstance(Context context)
	{
		// Lazily creates the single instance from the first context passed in; contexts passed on
		// later calls are ignored.
		if(__INSTANCE == null)
			__INSTANCE = new AlarmsHistoryTable(context);
		return __INSTANCE;
	}

	@Override
	public String getTableName(){
		return "alarms_history";
	}
	
	private AlarmsHistoryTable(Context context){
		super(context);
	}

	private long updateAlwaysTopState(String currentUID, boolean isAlwaysTop, String alarmType, String dataId){
		ContentValues values = new ContentValues();
		// false is stored as NULL, not "0", because findHistory separates top and non-top rows
		// with "is null" / "is not null".
		values.put("is_always_top", isAlwaysTop ? "1" : null);
		// _update_time is a local-time text stamp in the form yyyy-MM-dd HH:mm:ss, written on
		// every update.
		values.put("_update_time"
				, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		return super.updateRows(getTableName(), values, buildWhereClause(currentUID, alarmType, dataId));
	}
	
	/**
	 * Overwrites all content fields of the row matched by account, alarm type and dataId; the key
	 * columns themselves are never changed here.
	 */
	private long updateRecordFields(String currentUID, String title 
			, String alarmContent, long date, String flagNum
			, boolean isAlwaysTop, boolean isAtMe, String alarmType
			, String dataId){
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("alarm_content", alarmContent);
		values.put("date", date);
		values.put("flag_num", flagNum);
		values.put("is_always_top", isAlwaysTop ? "1" : null);
		values.put("is_at_me", isAtMe ? "1" : null);
		
		values.put("_update_time"
				, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		
		return super.updateRows(getTableName(), values, buildWhereClause(currentUID, alarmType, dataId));
	}
	
	/**
	 * New rows get no is_always_top or _update_time value here; the alarm type is stored as text,
	 * matching the String.valueOf form the update and delete paths match against.
	 */
	private long insertRecord(String currentUID, String alarmType, String dataId
			, String title, String alarmContent, long date, String flagNum, boolean isAtMe){
		ContentValues values = new ContentValues();
		values.put("_acount_uid", currentUID);
		values.put("alarmType", alarmType);
		values.put("dataId", dataId);
		values.put("title", title);
		values.put("alarm_content", alarmContent);
		values.put("date", date);
		values.put("flag_num", flagNum);
		values.put("is_at_me", isAtMe ? "1" : null);
		
		return super.insertRow("alarms_history", null, values);
	}
	
	private String buildWhereClause(String currentUID, String alarmType, String dataId){
		// A null alarmType or dataId drops that condition. For example, uid "ab'c", type "3" and
		// dataId null give _acount_uid='ab''c' and alarmType='3', and clearFlags passes two nulls
		// to match every row of the account.
		return "_acount_uid='" + escapeSql(currentUID) + "'" 
		+ (alarmType == null ? "" : (" and " + "alarmType" + "='" + escapeSql(alarmType) + "'"))
		+ (dataId == null ? "" : (" and " + "dataId" + "='" + escapeSql(dataId) + "'"));
	}
	
	// 转义SQL字符串字面量中的单引号
	private static String escapeSql(String value){
		// Doubles each single quote so the value stays inside its quoted SQL literal, e.g. O'Neil
		// becomes O''Neil.
		return value == null ? null : value.replace("'", "''");
	}
	
	private Cursor queryRecords(String currentUID, String appendSql){
		// findHistory reads these columns by position, so this order and the indexes there must
		// change together. appendSql goes after " and " and may end with an ORDER BY clause.
		return super.queryRows(new String[]{"alarmType", "dataId", "title", "alarm_content", "date", "flag_num", "extra_string1", "is_always_top", "is_at_me"}
			, "_acount_uid='" + escapeSql(currentUID) + "'" 
			+ (appendSql == null ? "" : (" and " + appendSql)));
	}
	
	/**
	 * 清空当前用户所有提醒记录的消息提醒标识。
	 * 即将flag_num和is_at_me字段都置为"0"。
	 */
	public long clearFlags(){
		// Unlike the other updates, both flags are set to the text "0"; findHistory reads any
		// value other than "1" as false.
		String currentUID = getCurrentUserUid();
		if(currentUID == null)
			return -1;
		
		ContentValues values = new ContentValues();
		values.put("flag_num", "0");
		values.put("is_at_me", "0");
		
		return super.updateRows(getTableName(), values, buildWhereClause(currentUID, null, null));
	}
	
	public ArrayList<AlarmItem> findHistory(FindHistotyType type){
		ArrayList<AlarmItem> alams = new ArrayList<AlarmItem>();
		
		String currentUID = getCurrentUserUid();
		if(currentUID == null)
			return alams;
		
		String appendSql = "";
		switch (type){
			case OnlyAlwaysTopRecords:
				// The "1=1" under IncludeAll keeps the " and " that queryRecords adds followed by
				// a valid condition. Every case sorts oldest first by the long date column.
				appendSql = " is_always_top is not null order by date asc";
				break;
			case OnlyNotAlwaysTopRecords:
				appendSql = " is_always_top is null order by date asc";
				break;
			case IncludeAll:
				appendSql = " 1=1 order by date asc";
				break;
			default:
				break;
		}
		
		Cursor cursor = queryRecords(currentUID, appendSql);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()){
			try{
				// Each row is mapped inside its own try, so a row that throws is logged and
				// skipped while the loop goes on to the next one.
				AlarmItem alarm = new AlarmItem();
				
				// 字段：['alarmType', 'dataId', 'title', 'alarm_content', 'date', 'flag_num', 'extra_string1', 'is_always_top', 'is_at_me']
				alarm.setAlarmType(StringUtils.getIntValue(cursor.getString(0), 0));
				alarm.setDataId(cursor.getString(1));
				alarm.setTitle(cursor.getString(2));
				alarm.setAlarmContent(cursor.getString(3));
				alarm.setDate(cursor.getLong(4));
				alarm.setFlagNum(cursor.getString(5));
				// extra_string1：读取但暂不使用
				cursor.getString(6);
				alarm.setAlwaysTop("1".equals(cursor.getString(7)));
				alarm.setAtMe("1".equals(cursor.getString(8)));
				
				alams.add(alarm);
				Log.i(TAG, alarm.toString());
			}
			catch (Exception e){
				Log.e(TAG, e.getMessage(), e);
			}
			
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return alams;
	}

	public long updateAlwaysTopRecord(AlarmItem alarm){
		String currentUID = getCurrentUserUid();
		if(currentUID == null)
			return -1;
		
		// The alarm type is converted with String.valueOf so it matches the text stored by
		// saveRecord.
		if(alarm != null)
			return updateAlwaysTopState(currentUID, alarm.isAlwaysTop()
				, String.valueOf(alarm.getAlarmType()), alarm.getDataId());
		else
			return -1;
	}
	
	public long updateRecord(AlarmItem alarm){
		String currentUID = getCurrentUserUid();
		if(currentUID == null)
			return -1;
		
		if(alarm != null)
			return updateRecordFields(currentUID, alarm.getTitle()
				, alarm.getAlarmContent(), alarm.getDate(), alarm.getFlagNum()
				, alarm.isAlwaysTop(), alarm.isAtMe(), String.valueOf(alarm.getAlarmType())
				, alarm.getDataId());
		else
			return -1;
	}

	public long saveRecord(AlarmItem alarm){
		String currentUID = getCurrentUserUid();
		if(currentUID == null)
			return -1;
		
		if(alarm != null)
			return insertRecord(currentUID, String.valueOf(alarm.getAlarmType()), alarm.getDataId(), alarm.getTitle(), alarm.getAlarmContent(), alarm.getDate(), alarm.getFlagNum(), alarm.isAtMe());
		else
			return -1;
	}
	
	public long deleteRecord(int dataType, String dataId){
		String currentUID = getCurrentUserUid();
		// Returns 0, not the -1 used elsewhere, when there is no current user. The int type is
		// quoted so it compares as text with the stored value.
		if(currentUID == null)
			return 0;
		
		return super.deleteRows(getTableName(), "_acount_uid='" + escapeSql(currentUID) + "'" + " and " + "alarmType=" + "'" + dataType + "'" + " and " + "dataId=" + "'" + escapeSql(dataId) + "'");
	}

	/**
	 * Chooses the is_always_top filter that findHistory applies.
	 */
	public enum FindHistotyType
	{
		OnlyAlwaysTopRecords,
		OnlyNotAlwaysTopRecords,
		IncludeAll
	}
}

/*
 * Stores, loads, searches and revokes one-to-one chat messages in chat_msg, keyed by the owning
 * account uid and the other party's uid in _uid. The two search methods also read groupchat_msg
 * directly. searchMessages returns up to 100 matching text rows from one conversation.
 * searchAllMessageSummaries groups keyword matches from both tables into one summary row per
 * friend or group. Everything runs through BaseDao's shared manager, so openDatabase must be
 * called first; the search methods take the local uid from NetworkState rather than from a
 * parameter.
 */
package app.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import util.StringUtils;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.search.model.MsgDetailContentDTO;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;

import java.util.ArrayList;

import app.ui.helper.AppUtils;

/**
 * 单聊消息记录DAO类。
 * <p>
 * <b>特别注意</b>：本DAO类所有用到的参数uid（除_acount_uid外）均指的是聊天对方的uid!
 */
public class PrivateChatMessageDao extends BaseDao
{
	private static final String logTag = "a";
	
	private static PrivateChatMessageDao instance = null;
	
	private PrivateChatMessageDao(Context context)
	{
		super(context);
	}
	
	public static PrivateChatMessageDao getInstance(Context context)
	{
		// Created on the first call and kept for later ones; only the first Context passed is
		// stored.
		if(instance == null)
			instance = new PrivateChatMessageDao(context);
		return instance;
	}
	
	/**
	 * 将插入单聊消息记录到本地聊天消息数据表.
	 * 
	 * @param _acount_uid 本消息是属于当前登陆用户(也就是此用户的聊天记录)的，此处就是此用户的uid
	 * @param _uid 对方的用户uid
	 * @param senderId 消息发送者用户id
	 * @param senderDisplayName 消息发送者用户昵称
	 * @param date 消息发送的时间
	 * @param text 消息内容
	 * @return
	 */
	private long insertMessage(String _acount_uid
			, String _uid
			, String senderId
			, String senderDisplayName
			, long date, String text
			, String msgType
			, String fingerPrintOfProtocal
			, QuoteMeta quoteMeta)
	{
		// _id and _update_time are left to their table defaults, and _update_time later drives the
		// 15-day load and expiry filters.
		ContentValues cv = new ContentValues();
		cv.put("_acount_uid", _acount_uid);
		cv.put("_uid", _uid);
		cv.put("senderId", senderId);
		cv.put("senderDisplayName", senderDisplayName);
		cv.put("date", date);
		cv.put("text", text);
		cv.put("msgType", msgType);
		// chat_msg has no finger_print_of_parent column, so one-to-one rows carry only the
		// protocol fingerprint.
		cv.put("finger_print_of_protocal", fingerPrintOfProtocal);
		// 以下是消息引用用到的字段
		cv.put("quote_fp", quoteMeta.getQuote_fp());
		cv.put("quote_sender_uid", quoteMeta.getQuote_sender_uid());
		cv.put("quote_sender_nick", quoteMeta.getQuote_sender_nick());
		cv.put("quote_status", quoteMeta.getQuote_status());
		cv.put("quote_content", quoteMeta.getQuote_content());
		cv.put("quote_type", quoteMeta.getQuote_type());

		// Returns the new row id, or -1 when SQLiteDatabase.insert fails.
		return super.insertRow(getTableName(), null, cv);
	}

	private Cursor queryMessages(String _acount_uid, String selection)
	{
		// Positions 0 to 11 must match the getString indexes in loadRecentMessages. Because there
		// is no parent fingerprint here, the quote fields start at index 6, one earlier than in
		// the group DAO.
		String[] columns = new String[] { "senderId"
				, "senderDisplayName"
				, "date"
				, "text"
				, "finger_print_of_protocal"
				, "msgType"
				// 以下是消息引用用到的字段
				, "quote_fp"
				, "quote_sender_uid"
				, "quote_sender_nick"
				, "quote_status"
				, "quote_content"
				, "quote_type"
		};
		// Every query is limited to the given account. Example: account u1 with selection
		// _uid='u2' becomes _acount_uid='u1' and _uid='u2'.
		selection = "_acount_uid='" + _acount_uid + "'" + (selection == null?"":(" and " + selection));
		return super.queryRows(columns, selection);
	}

	@Override
	public String getTableName() 
	{
		return "chat_msg";
	}

	/**
	 * 删除与指定人员的聊天记录.
	 * 
	 * @param _acount_uid
	 * @param uid
	 *            对方uid
	 * @return
	 */
	public long deleteMessagesByUid(String _acount_uid, String uid)
	{
		// uid is the other party, so this removes the whole conversation with that person for this
		// account and returns the deleted row count.
		String whereClause = "_acount_uid='" + _acount_uid + "' and " + "_uid='" + uid + "'";
		return super.deleteRows(this.getTableName(), whereClause);
	}

	/**
	 * 删除与指定的流水指纹的聊天记录.
	 * 
	 * @param _acount_uid
	 * @param fingerPrintOfProtocal
	 * @return
	 */
	public long deleteMessagesByFingerPrint(String _acount_uid, String fingerPrintOfProtocal)
	{
		// The fingerprint is quoted by sqlEscapeString, so a single quote inside it cannot end the
		// literal early.
		String whereClause = "_acount_uid='" + _acount_uid + "' and " + "finger_print_of_protocal=" + DatabaseUtils.sqlEscapeString(fingerPrintOfProtocal);
		return super.deleteRows(this.getTableName(), whereClause);
	}

	/**
	 * 删除过期的聊天消息（即15天之前的聊天消息）.
	 * @param _acount_uid
	 * @param uid
	 * @return
	 */
	public long deleteExpiredByUid(String _acount_uid, String uid)
	{
		// Deletes rows whose _update_time is at or before today minus 15 days, exactly the rows
		// loadRecentMessages no longer returns.
		String whereClause = "_acount_uid='" + _acount_uid + "' and " + "_uid='" + uid + "'" 
				+ " and " + "_update_time<=" + "datetime('" + AppUtils.getTodayDate() + "','-15 day')";
		return super.deleteRows(this.getTableName(), whereClause);
	}
	
	/**
	 * 加载指定uid的用户的最新15天的聊天消息记录.
	 * 
	 * @param _acount_uid
	 * @param uid
	 * @return ArrayList&ltMessage&gt对象
	 */
	public ArrayList loadRecentMessages(String _acount_uid, String uid)
	{
		ArrayList crcContent = new ArrayList();
		
		// ORDER BY rides at the end of the selection so it follows the WHERE clause that query()
		// builds. The list is newest first by date, while the 15-day cutoff is by _update_time.
		String selection = 
				"_uid='" + uid + "'" 
				+ " and " 
				+ "_update_time>" + "datetime('" + AppUtils.getTodayDate() + "','-15 day')  order by date desc";
		Cursor cursor = queryMessages(_acount_uid, selection);
		// An empty result leaves the cursor after the last row at once, so an empty list is
		// returned.
		cursor.moveToFirst();
		while(! cursor.isAfterLast())
		{
			String _senderid = cursor.getString(0);
			String senderDisplayName = cursor.getString(1);
			long date = cursor.getLong(2);
			String text = cursor.getString(3);
			String fp = cursor.getString(4);
			// msgType is stored as text, so it is read as a string and later converted to int with
			// -1 as the fallback.
			String msgType = cursor.getString(5);

			// 以下是消息引用用到的字段
			String quote_fp = cursor.getString(6);
			String quote_sender_uid = cursor.getString(7);
			String quote_sender_nick = cursor.getString(8);
			String quote_status = cursor.getString(9);
			String quote_content = cursor.getString(10);
			String quote_type = cursor.getString(11);

			Message content = new Message();
			content.setSenderId(_senderid);
			content.setSenderDisplayName(senderDisplayName);
			content.setDate(date);
			content.setText(text);
			content.setFingerPrintOfProtocal(fp);
			content.setMsgType(StringUtils.getIntValue(msgType, -1));
			// 以下是消息引用用到的字段
			content.setQuote_fp(quote_fp);
			content.setQuote_sender_uid(quote_sender_uid);
			content.setQuote_sender_nick(quote_sender_nick);
			content.setQuote_status(StringUtils.getIntValue(quote_status, 0));
			content.setQuote_content(quote_content);
			content.setQuote_type(StringUtils.getIntValue(quote_type, 0));

			// 从数据库加载的消息发送状态置为 1（成功）
			content.setSendStatus(1);
			content.setSendStatusSecondary(0);
			// 下载状态置为0（没有下载）
			content.getDownloadStatus().setStatus(0);
			
			crcContent.add(content);
			cursor.moveToNext();
		}
		cursor.close();
		
		return crcContent;
	}
	
	/**
	 * 保存单聊消息记录.
	 * 
	 * @param _accountid 本消息记录所属的用户uid
	 * @param _uid 对方用户的uid
	 * @param content 聊天消息内容封装对象
	 * @return
	 */
	public long saveMessage(String _accountid, String _uid, Message content)
	{
		// Returns -1 without inserting when the message is null or its text is a non-String
		// object; null text is allowed and stored as NULL.
		if(content == null || (content.getText() != null && !(content.getText() instanceof String)))
		{
			Log.w(PrivateChatMessageDao.class.getSimpleName(), "未知的text类型：" + (content == null ? null : content.getText()));
			return -1;
		}

		String senderId = content.getSenderId();
		String senderDisplayName = content.getSenderDisplayName();
		String text = (String)content.getText();
		long date = content.getDate();
		// Stored as decimal text, for example 0 becomes "0"; the search queries below compare
		// msgType=0 against this stored value.
		String msgType = String.valueOf(content.getMsgType());
		String fingerPrint = content.getFingerPrintOfProtocal();

		// The Message also serves as the QuoteMeta source for the quote columns.
		return insertMessage(_accountid, _uid, senderId, senderDisplayName, date, text, msgType, fingerPrint, content);
	}

	/**
	 * 以关键字的方式查询消息记录（用户搜索聊天记录时用到的一个方法）
	 *
	 * @param searchResultChatType 为0表示要查询的是好友单聊信息,为1表示要查询的是群聊信息
	 * @param uidOrGid uidOrGid值含义要按searchResultChatType的值而定：0表示要查询的是好友uid、1表示要查询的是群id
	 * @param keyword 要查询的关键字（本字段值为用户自已输入的关键字文本）
	 * @return
	 */
	public ArrayList searchMessages(int searchResultChatType, String uidOrGid, String keyword)
	{
		ArrayList array = new ArrayList();

		// The account is the uid held by NetworkState, not an argument. If that uid is null or the
		// keyword check fails, an empty list is returned rather than null.
		String localUid = network.NetworkState.getInstance().getUserId();
		if(StringUtils.isEmpty(keyword, true) || localUid == null)
		{
			Log.w(logTag, "searchSomeoneMessages()时，无效的参数：keyword="+keyword+", uidOrGid=" +uidOrGid +", localUid="+localUid);
			return array;
		}

		String tableName = null;
		String[] columns = null;
		String selection = null;
		String sortOrder = "date DESC";
		// At most 100 rows are returned, newest first by message date.
		String limit = "100";

		// 参数searchResultChatType为0表示要查询的是单聊信息
		if(searchResultChatType == 0)
		{
			columns = new String[] { "_uid", "senderId", "senderDisplayName", "date", "text", "finger_print_of_protocal"};
			// Only rows with msgType 0 whose text contains the keyword match. The keyword is
			// wrapped in % and escaped as one literal, so a % or _ typed by the user still acts as
			// a LIKE wildcard.
			selection = "_acount_uid='" + localUid + "' and "
					+ "_uid='" + uidOrGid + "' "
					+ "AND msgType=" + 0 + " "
					+ "AND text like " + DatabaseUtils.sqlEscapeString("%" + keyword + "%");
			tableName = this.getTableName();
		}
		// 参数searchResultChatType为1表示要查询的是群聊信息
		else if(searchResultChatType == 1)
		{
			// The group branch names groupchat_msg directly and projects _gid first. Each DTO's
			// dataId is therefore a gid here and a friend uid in the branch above.
			columns = new String[] { "_gid", "senderId", "senderDisplayName", "date", "text", "finger_print_of_protocal" };
			selection = "_acount_uid='" + localUid + "' and "
					+ "_gid='" + uidOrGid + "' "
					+ "AND msgType=" + 0 + " "
					+ "AND text like " + DatabaseUtils.sqlEscapeString("%" + keyword + "%");
			tableName = "groupchat_msg";
		}else
		{
			Log.w(logTag, "searchSomeoneMessages()时，无效的searchResultChatType="+searchResultChatType);
			return array;
		}

		// The assembled SQL is built only for the log line. The query below passes the same parts
		// to query() separately.
		String sql = SQLiteQueryBuilder.buildQueryString(false, tableName, columns, selection, null, null, sortOrder, limit);
		Log.i(logTag, "searchSomeoneMessages()方法内组织完成的SQL=" + sql);

		// Calls the manager directly because queryRows always targets this DAO's table and takes
		// no sort order or limit.
		Cursor cursor = super.database.getDatabase(false).query(tableName, columns, selection, null, null, null, sortOrder, limit);

		cursor.moveToFirst();
		while(! cursor.isAfterLast())
		{
			MsgDetailContentDTO cp = new MsgDetailContentDTO();
			cp.setChatType(searchResultChatType);
			cp.setResultCount(1);		// 每行是一条消息记录
			// Column 0 is _uid or _gid depending on the branch taken above.
			cp.setDataId(cursor.getString(0));
			cp.setSenderId(cursor.getString(1));
			cp.setSenderDisplayName(cursor.getString(2));
			cp.setDate(cursor.getLong(3));
			cp.setText(cursor.getString(4));
			cp.setFp(cursor.getString(5));
			Log.w(logTag, "** cp.toString()="+cp);
			array.add(cp);
			cursor.moveToNext();
		}
		cursor.close();
		
		return array;
	}

	/**
	 * 按关键字查询单聊和群聊消息记录的摘要：按好友uid或群gid分组，每组返回一条汇总结果.
	 * 
	 * @param keyword 查询关键字
	 * @param resultCountCountLimit 未使用
	 * @return
	 */
	public ArrayList searchAllMessageSummaries(String keyword, int resultCountCountLimit)
	{
		ArrayList array = new ArrayList();

		// Uses the same NetworkState uid as searchMessages, and the same empty-list result when it
		// or the keyword is invalid.
		String localUid = network.NetworkState.getInstance().getUserId();
		if(StringUtils.isEmpty(keyword, true) || localUid == null)
		{
			Log.w(logTag, "searchAllMessagesSummery()时，无效的参数：keyword="+keyword+", localUid="+localUid);
			return array;
		}

		String tableName = null;
		// These names are the aliases defined inside the subquery below; renaming an alias there
		// breaks this projection and the index-based reads in the loop.
		String[] columns = new String[] { "chatType", "cnt", "dataId", "date", "text", "fp" };
		String sortOrder = "date DESC";

		// 单聊按_uid、群聊按_gid分组汇总匹配的消息
		tableName = "(" +
				"\t\tSELECT 0 as chatType, count(_uid) AS cnt, _uid as dataId, date, text, finger_print_of_protocal as fp" +
				"\t\tFROM " + this.getTableName() + " " +
				"\t\tWHERE _acount_uid='"+localUid+"' AND msgType=0 AND text like " + DatabaseUtils.sqlEscapeString("%" + keyword + "%") + " " +
				"\t\tGROUP BY _uid " +
				"\t\tUNION all " +
				"\t\tSELECT 1 as chatType, count(_gid) AS cnt, _gid as dataId, date, text, finger_print_of_protocal as fp" +
				"\t\tFROM " + "groupchat_msg" + " " +
				"\t\tWHERE _acount_uid='"+localUid+"' AND msgType=0 AND text like " + DatabaseUtils.sqlEscapeString("%" + keyword + "%") + " " +
				"\t\tGROUP BY _gid " +
				")";
		// The table argument is a parenthesised UNION ALL subquery that query() places after FROM.
		// One-to-one matches are grouped by _uid with chatType 0, and group matches by _gid with
		// chatType 1. Example: three matches with friend A and two in group G give two rows,
		// (0,3,A,...) and (1,2,G,...).
		String sql = SQLiteQueryBuilder.buildQueryString(false, tableName, columns, null, null, null, sortOrder, null);
		Log.i(logTag, "本次searchAllMessagesSummery()方法内组织完成的SQL=" + sql);

		// Summary rows are ordered by the date they carry. Because date, text and fp are not
		// aggregated, SQLite takes them from one row of each group that the query does not choose.
		Cursor cursor = super.database.getDatabase(false).query(tableName, columns, null, null, null, null, sortOrder);

		cursor.moveToFirst();
		while(! cursor.isAfterLast())
		{
			MsgSummaryContentDTO cp = new MsgSummaryContentDTO();
			// 0 marks a friend summary and 1 a group summary, as set by the literals in the
			// subquery.
			cp.setChatType(cursor.getInt(0));	// 聊天类型
			cp.setResultCount(cursor.getInt(1));	// 该组匹配的消息条数
			cp.setDataId(cursor.getString(2));	// 值含义：可能是好友uid，也可能是群聊gid
			cp.setDate(cursor.getLong(3));
			cp.setText(cursor.getString(4));
			cp.setFp(cursor.getString(5));
			Log.w(logTag, "** cp.toString()="+cp);
			array.add(cp);
			cursor.moveToNext();
		}
		cursor.close();

		return array;
	}

	/**
	 * 将指定流水号的消息标记为已撤回，并更新引用了该消息的消息的引用状态.
	 *
	 * @param localUid
	 * @param fingerPrintOfProtocal 要被撤回的消息的流水号
	 * @param rm
	 * @return 被撤回消息的更新行数
	 */
	public long markRevoked(String localUid, String fingerPrintOfProtocal, RevokedMeta rm)
	{
		// The original text is replaced by the JSON of rm, and msgType becomes 91, the value
		// written for revoked rows.
		ContentValues cv = new ContentValues();
		cv.put("msgType", String.valueOf(91));
		cv.put("text", RevokedMeta.toJSON(rm));

		// One-to-one revocation matches finger_print_of_protocal; the group DAO matches
		// finger_print_of_parent instead.
		String whereClauseStr_ = "finger_print_of_protocal=" + DatabaseUtils.sqlEscapeString(fingerPrintOfProtocal);
		String whereClauseStr = "_acount_uid='" + localUid + "' and " + whereClauseStr_;
		Log.i(logTag, "********************************** updateForRevoke-单聊 START");
		Log.i(logTag, "【消息撤回 1/2开始】updateForRevoke时where=" + whereClauseStr);
		// 更新指定消息
		long updatedCount = super.updateRows(this.getTableName(), cv, whereClauseStr);

		Log.i(logTag, "【消息撤回 1/2完成】影响行数=" + updatedCount);

		// 更新所有引用到此撤回消息的消息
		ContentValues cv2 = new ContentValues();
		// Second step: replies in this account whose quote_fp equals the revoked fingerprint get
		// quote_status 1, which loadRecentMessages hands back on those messages.
		cv2.put("quote_status", 1);
		whereClauseStr_ = "quote_fp=" + DatabaseUtils.sqlEscapeString(fingerPrintOfProtocal);
		whereClauseStr = "_acount_uid='" + localUid + "' and " + whereClauseStr_;
		Log.i(logTag, "【消息撤回 2/2开始】updateForRevoke时where=" + whereClauseStr);
		// 更新关联引用信息
		long quoteUpdatedCount = super.updateRows(this.getTableName(), cv2, whereClauseStr);

		Log.i(logTag, "【消息撤回 2/2完成】影响行数=" + quoteUpdatedCount);
		Log.i(logTag, "********************************** updateForRevoke-单聊 END");

		// Returns only the revoked row count; the count of flagged quoting rows appears only in
		// the log.
		return updatedCount;
	}
}

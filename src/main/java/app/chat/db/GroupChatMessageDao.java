/*
 * Stores and reads group chat messages in groupchat_msg, each row tied to the owning account uid
 * and a group id. saveMessage checks that the text is a String and inserts the row with its quote
 * fields. loadRecentMessages rebuilds Message objects from rows whose _update_time lies within the
 * last 15 days, newest first by date. The delete methods remove rows by group, by fingerprint or
 * by age, and markRevoked rewrites a message as revoked and flags replies that quote it. All work
 * goes through BaseDao's manager, so openDatabase must have run on the shared instance first.
 */
package app.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import util.StringUtils;

import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;

import java.util.ArrayList;

import app.ui.helper.AppUtils;

/**
 * 群聊聊天消息记录DAO类.
 */
public class GroupChatMessageDao 
	extends BaseDao
{
	private static final String logTag = "b";
	
	private static GroupChatMessageDao instance = null;
	
	private GroupChatMessageDao(Context context)
	{
		super(context);
	}
	
	/**
	 * The instance is created on the first call and keeps that call's Context; later context
	 * arguments are ignored.
	 */
	public static GroupChatMessageDao getInstance(Context context)
	{
		if(instance == null)
			instance = new GroupChatMessageDao(context);
		return instance;
	}
	
	/**
	 * 将群聊消息记录加到本地聊天消息数据表中.
	 * 
	 * @param _acount_uid 本消息是属于当前登陆用户(也就是此用户的聊天记录)的，此处就是此用户的uid
	 * @param _gid 群id
	 * @param senderId 消息发送者用户id
	 * @param senderDisplayName 消息发送者用户昵称
	 * @param date 消息发送的时间
	 * @param text 消息内容
	 * @return
	 */
	private long insertMessage(String _acount_uid
			, String _gid
			, String senderId
			, String senderDisplayName
			, long date, String text
			, String msgType
			, String fingerPrintOfProtocal
			, String fingerPrintOfParent
			, QuoteMeta quoteMeta)
	{
		// Columns not put here (_id and _update_time) take their table defaults. The quote fields
		// come from quoteMeta, which saveMessage supplies as the Message itself.
		ContentValues cv = new ContentValues();
		cv.put("_acount_uid", _acount_uid);
		cv.put("_gid", _gid);
		cv.put("senderId", senderId);
		cv.put("senderDisplayName", senderDisplayName);
		cv.put("date", date);
		cv.put("text", text);
		cv.put("msgType", msgType);
		cv.put("finger_print_of_protocal", fingerPrintOfProtocal);
		// Group rows carry a second fingerprint column; markRevoked matches on this column, not on
		// finger_print_of_protocal.
		cv.put("finger_print_of_parent", fingerPrintOfParent);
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
		// The order here fixes the cursor indexes read in loadRecentMessages, from senderId at 0
		// to quote_type at 12. Adding or reordering columns means updating both places.
		String[] columns = new String[] {
				"senderId"
				, "senderDisplayName"
				, "date"
				, "text"
				, "finger_print_of_protocal"
				, "finger_print_of_parent"
				, "msgType"
				// 以下是消息引用用到的字段
				, "quote_fp"
				, "quote_sender_uid"
				, "quote_sender_nick"
				, "quote_status"
				, "quote_content"
				, "quote_type"
		};
		// The account filter is always prefixed. Example: account u1 with selection _gid='g9'
		// becomes _acount_uid='u1' and _gid='g9'; a null selection filters by account alone.
		selection = "_acount_uid='" + _acount_uid + "'" + (selection == null?"":(" and " + selection));
		return super.queryRows(columns, selection);
	}
	
	@Override
	public String getTableName() 
	{
		return "groupchat_msg";
	}

	/**
	 * 删除与指定的群的聊天记录.
	 * 
	 * @param _acount_uid
	 * @param _gid
	 * @return
	 */
	public long deleteMessagesByGid(String _acount_uid, String _gid)
	{
		// Removes every stored message of this account in the given group and returns the number
		// of rows deleted.
		String whereClause = "_acount_uid='" + _acount_uid + "' and " + "_gid='" + _gid + "'";
		return super.deleteRows(this.getTableName(), whereClause);
	}

	/**
	 * 删除与指定的流水指纹对应的群聊消息.
	 * 
	 * @param _acount_uid
	 * @param fingerPrintOfProtocal
	 * @return
	 */
	public long deleteMessagesByFingerPrint(String _acount_uid, String fingerPrintOfProtocal)
	{
		// sqlEscapeString wraps the fingerprint in single quotes and doubles any quote inside it.
		String whereClause = "_acount_uid='" + _acount_uid + "' and " + "finger_print_of_protocal=" + DatabaseUtils.sqlEscapeString(fingerPrintOfProtocal);
		return super.deleteRows(this.getTableName(), whereClause);
	}

	/**
	 * 删除过期的聊天消息（即15天之前的聊天消息）.
	 * @param _acount_uid
	 * @param _gid
	 * @return
	 */
	public long deleteExpiredByGid(String _acount_uid, String _gid)
	{
		// datetime(today,'-15 day') moves the date from AppUtils.getTodayDate back 15 days. Rows
		// stamped at or before that point are deleted, the exact complement of the strict > test
		// in loadRecentMessages.
		String whereClause = "_acount_uid='" + _acount_uid + "' and " + "_gid='" + _gid + "'" 
				+ " and " + "_update_time<=" + "datetime('" + AppUtils.getTodayDate() + "','-15 day')";
		return super.deleteRows(this.getTableName(), whereClause);
	}

	/**
	 * 加载指定_gid的群最新15天的聊天记录.
	 * 
	 * @param _acount_uid
	 * @param _gid
	 * @return ArrayList&ltMessage&gt对象
	 */
	public ArrayList loadRecentMessages(String _acount_uid, String _gid)
	{
		ArrayList list = new ArrayList();
		// The ORDER BY is appended to the selection because query() places the selection text at
		// the end of the WHERE clause. The window uses _update_time, but the ordering uses the
		// message's own date.
		String selection = 
				"_gid='" + _gid + "'" 
				+ " and " 
				+ "_update_time>" + "datetime('" + AppUtils.getTodayDate() + "','-15 day')  order by date desc";
		Cursor cursor = queryMessages(_acount_uid, selection);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list comes back.
		cursor.moveToFirst();
		while(! cursor.isAfterLast())
		{
			String _senderid = cursor.getString(0);
			String senderDisplayName = cursor.getString(1);
			long date = cursor.getLong(2);
			String text = cursor.getString(3);
			String fp = cursor.getString(4);
			String fpOfParent = cursor.getString(5);
			String msgType = cursor.getString(6);
			// 以下是消息引用用到的字段
			String quote_fp = cursor.getString(7);
			String quote_sender_uid = cursor.getString(8);
			String quote_sender_nick = cursor.getString(9);
			String quote_status = cursor.getString(10);
			String quote_content = cursor.getString(11);
			String quote_type = cursor.getString(12);

			Message content = new Message();
			content.setSenderId(_senderid);
			content.setSenderDisplayName(senderDisplayName);
			content.setDate(date);
			content.setText(text);
			content.setFingerPrintOfProtocal(fp);
			content.setFingerPrintOfParent(fpOfParent);
			// msgType is stored as TEXT by saveMessage, so it is read as a string and converted
			// back with -1 passed as the fallback value.
			content.setMsgType(StringUtils.getIntValue(msgType, -1));
			// 以下是消息引用用到的字段
			content.setQuote_fp(quote_fp);
			content.setQuote_sender_uid(quote_sender_uid);
			content.setQuote_sender_nick(quote_sender_nick);
			// quote_status and quote_type are read as strings and converted with 0 passed as the
			// fallback.
			content.setQuote_status(StringUtils.getIntValue(quote_status, 0));
			content.setQuote_content(quote_content);
			content.setQuote_type(StringUtils.getIntValue(quote_type, 0));
			// 从数据库加载的消息发送状态置为 1（成功）
			content.setSendStatus(1);
			content.setSendStatusSecondary(0);
	    	// 下载状态置为0（没有下载）
	    	content.getDownloadStatus().setStatus(0);
	    	
	    	list.add(content);
	    	cursor.moveToNext();
		}
		cursor.close();
		
		return list;
	}
	
	/**
	 * 保存群聊消息记录.
	 * 
	 * @param _accountid 本消息记录所属的用户uid
	 * @param _gid 群id
	 * @param content 聊天消息内容封装对象
	 * @return
	 */
	public long saveMessage(String _accountid, String _gid, Message content)
	{
		// A null message, or text set to a non-String object, is logged and returns -1, the same
		// value as a failed insert. Null text passes the check and is stored as NULL.
		if(content == null || (content.getText() != null && !(content.getText() instanceof String)))
		{
			Log.w(GroupChatMessageDao.class.getSimpleName(), "未知的text类型：" + (content == null ? null : content.getText()));
			return -1;
		}

		String senderId = content.getSenderId();
		String senderDisplayName = content.getSenderDisplayName();
		String text = (String)content.getText();
		long date = content.getDate();
		// The type is stored as its decimal text, for example 0 becomes "0", matching the TEXT
		// column that loadRecentMessages parses back.
		String msgType = String.valueOf(content.getMsgType());
		String fingerPrintOfProtocal = content.getFingerPrintOfProtocal();
		String fingerPrintOfParent = content.getFingerPrintOfParent();

		// content is passed again as the QuoteMeta argument, so the quote fields come from the
		// same Message.
		return insertMessage(_accountid, _gid, senderId, senderDisplayName, date, text, msgType, fingerPrintOfProtocal, fingerPrintOfParent, content);
	}

	/**
	 * 将指定父流水号的群聊消息标记为已撤回，并更新引用了该消息的消息的引用状态.
	 *
	 * @param localUid
	 * @param fingerPrintOfParent 要被撤回的消息的流水号
	 * @param rm
	 * @return 被撤回消息的更新行数
	 */
	public long markRevoked(String localUid, String fingerPrintOfParent, RevokedMeta rm)
	{
		// The stored text is overwritten with the JSON of rm, and msgType becomes 91, the value
		// this code writes for revoked rows.
		ContentValues cv = new ContentValues();
		cv.put("msgType", String.valueOf(91));
		cv.put("text", RevokedMeta.toJSON(rm));

		// The revoked group message is matched by finger_print_of_parent, unlike
		// deleteMessagesByFingerPrint, which matches finger_print_of_protocal.
		String whereClauseStr_ = "finger_print_of_parent=" + DatabaseUtils.sqlEscapeString(fingerPrintOfParent);
		String whereClauseStr = "_acount_uid='" + localUid + "' and " + whereClauseStr_;
		Log.i(logTag, "********************************** updateForRevoke-群聊 START");
		Log.i(logTag, "【消息撤回-群聊 1/2开始】updateForRevoke时where=" + whereClauseStr);
		// 更新指定消息
		long updatedCount = super.updateRows(this.getTableName(), cv, whereClauseStr);

		Log.i(logTag, "【消息撤回-群聊 1/2完成】影响行数=" + updatedCount);

		// 更新所有引用到此撤回消息的消息
		ContentValues cv2 = new ContentValues();
		// Second step: every row of this account whose quote_fp equals the revoked fingerprint
		// gets quote_status 1. loadRecentMessages then returns those replies with that status.
		cv2.put("quote_status", 1);
		whereClauseStr_ = "quote_fp=" + DatabaseUtils.sqlEscapeString(fingerPrintOfParent);
		whereClauseStr = "_acount_uid='" + localUid + "' and " + whereClauseStr_;
		Log.i(logTag, "【消息撤回-群聊 2/2开始】updateForRevoke时where=" + whereClauseStr);
		// 更新关联引用信息
		long quoteUpdatedCount = super.updateRows(this.getTableName(), cv2, whereClauseStr);

		Log.i(logTag, "【消息撤回-群聊 2/2完成】影响行数=" + quoteUpdatedCount);
		Log.i(logTag, "********************************** updateForRevoke-群聊 END");

		// Only the first update's count is returned; the number of quoting rows flagged is only
		// logged. Example: revoking one message quoted by two replies returns 1 and logs 2.
		return updatedCount;
	}
}

package alarm;

/**
 * One row of the conversation ("alarms") list: a chat with a friend, a stranger or a group, or a
 * system entry. alarmType says which (see cache.AlarmCache), dataId is the peer uid or group id.
 * (i0.AlarmItem and model.AlarmItem are this class.)
 */
public class AlarmItem
{
	/**
	 * alarmType decides how dataId is read: a peer uid for friend and stranger chats, a group id
	 * for groups.
	 */
	private int alarmType;
	private String dataId;
	private String title;
	private String alarmContent;
	/** time of the latest message, in ms */
	private long date;
	/** unread count as text */
	private String flagNum;
	private boolean alwaysTop;
	private boolean atMe;
	private String avatarFileName;

	public int getAlarmType() { return alarmType; }
	public void setAlarmType(int alarmType) { this.alarmType = alarmType; }
	public String getDataId() { return dataId; }
	public void setDataId(String dataId) { this.dataId = dataId; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getAlarmContent() { return alarmContent; }
	public void setAlarmContent(String alarmContent) { this.alarmContent = alarmContent; }
	public long getDate() { return date; }
	public void setDate(long date) { this.date = date; }
	public String getFlagNum() { return flagNum; }
	public void setFlagNum(String flagNum) { this.flagNum = flagNum; }
	public boolean isAlwaysTop() { return alwaysTop; }
	public void setAlwaysTop(boolean alwaysTop) { this.alwaysTop = alwaysTop; }
	public boolean isAtMe() { return atMe; }
	public void setAtMe(boolean atMe) { this.atMe = atMe; }
	public String getAvatarFileName() { return avatarFileName; }
	public void setAvatarFileName(String avatarFileName) { this.avatarFileName = avatarFileName; }

	@Override
	public String toString()
	{
		// Only the type, id, title and unread count are printed. Content, date, flags and avatar
		// are left out, so a log line identifies the row, not what it says.
		return "AlarmItem{type=" + alarmType + ", dataId=" + dataId + ", title=" + title + ", flagNum=" + flagNum + "}";
	}
}

package model;

import com.selvanor.chat.http.logic.dto.UserEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One incoming friend request in the request list: the requester, the request note, its time and
 * whether it is newer than the last time the list was read.
 */
public class VerificationItem
{
	private final String content;
	private final long timeMillis;
	private final boolean isNew;
	private final UserEntity user;

	public VerificationItem(String content, long timeMillis, boolean isNew, UserEntity user)
	{
		this.content = content;
		this.timeMillis = timeMillis;
		this.isNew = isNew;
		this.user = user;
	}

	public UserEntity getUser()
	{
		return user;
	}

	public String getContent()
	{
		return content;
	}

	/** The request time as "yyyy-MM-dd HH:mm", empty when unknown. */
	public String getDate()
	{
		// A time of 0 or less counts as unknown. A new formatter is made per call because
		// SimpleDateFormat is not thread-safe. The default locale and time zone are used.
		return timeMillis <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(timeMillis));
	}

	public boolean isNew()
	{
		return isNew;
	}
}

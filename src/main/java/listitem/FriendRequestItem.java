package listitem;

/**
 * The friend-request header row: carries the number of unread requests for its badge.
 */
public class FriendRequestItem extends HeaderItem
{
	private final int unreadCount;

	/**
	 * The count is fixed at construction; a changed count needs a new item.
	 */
	public FriendRequestItem(int unreadCount)
	{
		this.unreadCount = unreadCount;
	}

	public int getUnreadCount()
	{
		return unreadCount;
	}
}

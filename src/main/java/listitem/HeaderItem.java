package listitem;

/**
 * The data of a fixed header row of the contacts list (friend requests, add friend, groups).
 */
public class HeaderItem
{
}

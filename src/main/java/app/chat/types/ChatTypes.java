package app.chat.types;

/**
 * The chat kind as a String, as the send/resend helpers pass it around: "0" friend, "1" stranger
 * (temporary chat), "2" group. The same three values as the int chat kinds. The several names of each
 * value are the names the callers use.
 */
public interface ChatTypes
{
	/**
	 * These are Strings: compare with equals(), since a value parsed or built elsewhere is a
	 * different object from these constants.
	 */
	String FRIEND_CHAT = "0", CHAT = FRIEND_CHAT, CHAT_TYPE_FRIEND = FRIEND_CHAT, TYPE = FRIEND_CHAT;
	String GUEST_CHAT = "1", GUEST = GUEST_CHAT, CHAT_TYPE_TEMP = GUEST_CHAT, TEMP_CHAT = GUEST_CHAT;
	String GROUP_CHAT = "2", GROUP = GROUP_CHAT, CHAT_TYPE_GROUP = GROUP_CHAT;
}

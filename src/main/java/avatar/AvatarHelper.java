package avatar;

/**
 * Where user avatars are downloaded from.
 */
public abstract class AvatarHelper
{
	/** The HTTP address of the avatar of the user uid. */
	public static String getUserAvatarUrl(String uid)
	{
		// uid goes into the address twice without URL encoding: as user_uid and as the file name
		// uid.jpg.
		return "https://www.chat-server.example/BinaryDownloader?action=uavatar_d&user_uid=" + uid + "&file_name=" + uid + ".jpg";
	}
}

// Stand-in for the chat server's gift requests (processor 1502): decodes them for GiftStore.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class GiftRequests
{
	/** action 1 catalogue, 2 package of uid, 3 score of uid, 4 send {user_uid,to_user_uid,gift_ident}, 5 exchange uid, 6 history {user_uid,friend_uid} */
	static String handle(AccountStore accounts, int action, String newData)
	{
		GiftStore g = accounts.gifts;
		switch (action)
		{
			case 1:
				return g.catalogue().toString();
			case 2:
				return g.packageOf(newData.trim()).toString();
			case 3:
				return String.valueOf(g.score(newData.trim()));
			case 4:
			{
				JsonObject d = JsonParser.parseString(newData).getAsJsonObject();
				return g.send(RestHandler.str(d.get("user_uid")), RestHandler.str(d.get("to_user_uid")),
						RestHandler.str(d.get("gift_ident"))).toString();
			}
			case 5:
				return g.exchange(newData.trim()).toString();
			default:
			{
				JsonObject d = JsonParser.parseString(newData).getAsJsonObject();
				return g.history(RestHandler.str(d.get("user_uid")), RestHandler.str(d.get("friend_uid"))).toString();
			}
		}
	}
}

// Stand-in for the chat server's groups: groups and their members, in memory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Thread-safe in-memory groups. */
public class GroupStore
{
	static final class Group
	{
		String gid, name, ownerUid, createTime;
		final Set<String> members = new LinkedHashSet<>();
	}

	private final AccountStore accounts;
	private final Map<String, Group> groups = new LinkedHashMap<>();
	private long nextGid = 900001;

	GroupStore(AccountStore accounts)
	{
		this.accounts = accounts;
	}

	/** Creates a group owned (and joined) by ownerUid; returns its id. */
	public synchronized String create(String ownerUid, String name)
	{
		Group g = new Group();
		g.gid = String.valueOf(nextGid++);
		g.name = name;
		g.ownerUid = ownerUid;
		g.createTime = AccountStore.now();
		g.members.add(ownerUid);
		groups.put(g.gid, g);
		return g.gid;
	}

	/** Adds uid to the group; false when the group does not exist. */
	public synchronized boolean join(String gid, String uid)
	{
		Group g = groups.get(gid);
		return g != null && (g.members.add(uid) || true);
	}

	public synchronized boolean isMember(String gid, String uid)
	{
		Group g = groups.get(gid);
		return g != null && g.members.contains(uid);
	}

	/** The member uids of the group (empty when it does not exist). */
	public synchronized java.util.List<String> members(String gid)
	{
		Group g = gid == null ? null : groups.get(gid);
		return g == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(g.members);
	}

	/** The groups uid belongs to, as a JSON array of group objects. */
	public synchronized JsonArray list(String uid)
	{
		JsonArray arr = new JsonArray();
		for (Group g : groups.values())
			if (g.members.contains(uid))
				arr.add(toJson(g));
		return arr;
	}

	/** The owner of the group, or null. */
	public synchronized String owner(String gid)
	{
		Group g = gid == null ? null : groups.get(gid);
		return g == null ? null : g.ownerUid;
	}

	/** Makes uid the owner of the group. */
	public synchronized void setOwner(String gid, String uid)
	{
		Group g = groups.get(gid);
		if (g != null)
			g.ownerUid = uid;
	}

	/** Removes uid from the group. */
	public synchronized void leave(String gid, String uid)
	{
		Group g = gid == null ? null : groups.get(gid);
		if (g != null)
			g.members.remove(uid);
	}

	/** The group as seen by uid (imIsInGroup "1" or "0"); null when it does not exist. */
	public synchronized JsonObject info(String gid, String uid)
	{
		Group g = gid == null ? null : groups.get(gid);
		if (g == null)
			return null;
		JsonObject o = toJson(g);
		o.addProperty("imIsInGroup", g.members.contains(uid) ? "1" : "0");
		return o;
	}

	private JsonObject toJson(Group g)
	{
		JsonObject o = new JsonObject();
		o.addProperty("g_id", g.gid);
		o.addProperty("g_name", g.name);
		o.addProperty("g_owner_user_uid", g.ownerUid);
		JsonObject owner = accounts.publicUser(g.ownerUid);
		o.addProperty("g_owner_name", owner == null ? null : owner.get("nickname").getAsString());
		o.addProperty("g_member_count", String.valueOf(g.members.size()));
		o.addProperty("create_time", g.createTime);
		o.addProperty("imIsInGroup", "1");
		return o;
	}
}

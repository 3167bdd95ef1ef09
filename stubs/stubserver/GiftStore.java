// Stand-in for the chat server's gifts: the catalogue, users' score, gift packages and gift history, in memory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Thread-safe in-memory gift store. Every user starts with INITIAL_SCORE points. */
public class GiftStore
{
	public static final int INITIAL_SCORE = 100;
	/** ident, name, price, drawable name, "ask" line */
	private static final String[][] CATALOGUE = {
			{"1", "Rose", "10", "chatting_gift_rose", "A rose for me?"},
			{"2", "Cake", "20", "chatting_gift_cake", "I'd love some cake!"},
			{"3", "Bear", "50", "chatting_gift_bear", "Give me a teddy bear!"},
			{"4", "Ring", "90", "chatting_gift_ring", "A ring, please!"},
	};

	private final AccountStore accounts;
	private final Map<String, Integer> scores = new HashMap<>();
	private final Map<String, LinkedHashMap<String, Integer>> packages = new HashMap<>();
	/** rows: id, to uid, from uid, time, time ms, consume id, ident, from nickname, price, drawable */
	private final List<String[]> history = new ArrayList<>();

	GiftStore(AccountStore accounts)
	{
		this.accounts = accounts;
	}

	private static String[] gift(String ident)
	{
		for (String[] g : CATALOGUE)
			if (g[0].equals(ident))
				return g;
		return null;
	}

	public synchronized int score(String uid)
	{
		return scores.getOrDefault(uid, INITIAL_SCORE);
	}

	/** Adds n points (e.g. after a recharge); returns the new score. */
	public synchronized int addScore(String uid, int n)
	{
		scores.put(uid, score(uid) + n);
		return score(uid);
	}

	/** The catalogue as a JSON array of gifts. */
	public JsonArray catalogue()
	{
		JsonArray a = new JsonArray();
		for (String[] g : CATALOGUE)
			a.add(giftJson(g, -1));
		return a;
	}

	private static JsonObject giftJson(String[] g, int quantity)
	{
		JsonObject o = new JsonObject();
		o.addProperty("gift_ident", g[0]);
		o.addProperty("gift_name", g[1]);
		o.addProperty("price", Integer.parseInt(g[2]));
		o.addProperty("res_drawable_id", g[3]);
		o.addProperty("res_dialogue", g[4]);
		if (quantity >= 0)
			o.addProperty("quantity", quantity);
		return o;
	}

	/** uid's gift package as a JSON array of gifts with quantity. */
	public synchronized JsonArray packageOf(String uid)
	{
		JsonArray a = new JsonArray();
		for (Map.Entry<String, Integer> e : packages.getOrDefault(uid, new LinkedHashMap<>()).entrySet())
			a.add(giftJson(gift(e.getKey()), e.getValue()));
		return a;
	}

	/** from gives one gift ident to to: result {resultCode 0 ok / 2 score too low / 3 failed, resultValue from's score}. */
	public synchronized JsonObject send(String from, String to, String ident)
	{
		String[] g = gift(ident);
		if (g == null || to == null || accounts.publicUser(to) == null)
			return result(3, score(from));
		int price = Integer.parseInt(g[2]);
		if (score(from) < price)
			return result(2, score(from));
		scores.put(from, score(from) - price);
		packages.computeIfAbsent(to, k -> new LinkedHashMap<>()).merge(ident, 1, Integer::sum);
		JsonObject sender = accounts.publicUser(from);
		long now = System.currentTimeMillis();
		history.add(new String[]{String.valueOf(history.size() + 1), to, from, AccountStore.now(), String.valueOf(now),
				"c" + now, ident, sender == null ? from : sender.get("nickname").getAsString(), g[2], g[3]});
		return result(0, score(from));
	}

	/** Turns uid's whole package into points: result code 0 (value = new score) or 3 when the package is empty. */
	public synchronized JsonObject exchange(String uid)
	{
		LinkedHashMap<String, Integer> p = packages.remove(uid);
		if (p == null || p.isEmpty())
			return result(3, score(uid));
		int sum = 0;
		for (Map.Entry<String, Integer> e : p.entrySet())
			sum += Integer.parseInt(gift(e.getKey())[2]) * e.getValue();
		return result(0, addScore(uid, sum));
	}

	/** Gifts uid received (from "other" when it is a uid, or of gift ident "other"; all when null), as rows of 10 strings. */
	public synchronized JsonArray history(String uid, String other)
	{
		JsonArray a = new JsonArray();
		for (String[] r : history)
			if (r[1].equals(uid) && (other == null || other.equals(r[2]) || other.equals(r[6])))
			{
				JsonArray row = new JsonArray();
				for (String f : r)
					row.add(f);
				a.add(row);
			}
		return a;
	}

	private static JsonObject result(int code, int score)
	{
		JsonObject o = new JsonObject();
		o.addProperty("resultCode", code);
		o.addProperty("resultValue", String.valueOf(score));
		return o;
	}
}

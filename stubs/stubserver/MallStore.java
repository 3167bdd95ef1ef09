// Stand-in for the shop part of the chat server (servlet /MyController): the product catalogue and its
// pictures, orders, reviews, point recharges, in memory, and the SQL SELECTs the app sends, run
// on the points table in an in-memory H2 database. Payments can't
// be checked against a payment provider here: a PayPal pay key counts as paid only after a test
// calls confirmPayment(payKey); until then order payments and recharges are refused (unpaid).
package stubserver;

import static stubserver.RestHandler.reply;
import static stubserver.RestHandler.str;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MallStore
{
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	/** The one carrier the app offers: id "1", fare 35. */
	private static final BigDecimal FARE = new BigDecimal("35.00");

	private final AccountStore accounts;
	private final Map<String, JsonObject> devices = new LinkedHashMap<>();
	private final Map<String, JsonArray> colors = new LinkedHashMap<>();
	private final Map<String, JsonObject> orders = new LinkedHashMap<>();
	private final List<JsonObject> recharges = new ArrayList<>();
	private final List<JsonObject> comments = new ArrayList<>();
	private final Set<String> confirmedPayments = new HashSet<>();
	private final Set<String> usedPayments = new HashSet<>();
	/** The picture paths the catalogue hands out (served under /images/). */
	private final Set<String> pictures = new HashSet<>();
	private long nextOrder = 1001, nextDetail = 1, nextRecharge = 1;
	/** The shop's tables in an in-memory H2 database. */
	private final java.sql.Connection db;

	MallStore(AccountStore accounts)
	{
		this.accounts = accounts;
		try
		{
			org.h2.jdbcx.JdbcDataSource ds = new org.h2.jdbcx.JdbcDataSource();
			ds.setURL("jdbc:h2:mem:mall-" + java.util.UUID.randomUUID());
			db = ds.getConnection("sa", "");
			try (java.sql.Statement st = db.createStatement())
			{
				st.execute("CREATE TABLE token_user_token (user_uid VARCHAR(32) PRIMARY KEY, current_token_count INT NOT NULL)");
			}
		}
		catch (java.sql.SQLException e)
		{
			throw new IllegalStateException(e);
		}
		addDevice("D1", "Smart Watch S1", "Heart rate and sleep tracking", "99.00", "129.00", "1",
				"Water resistant|7-day battery", "Screen 1.3 inch|Bluetooth 5.0", new String[][]{{"C1", "Black"}, {"C2", "Silver"}});
		addDevice("D2", "Smart Band B2", "Steps and notifications", "39.50", "49.00", "0",
				"Light|Colour screen", "Screen 0.9 inch|Bluetooth 4.2", new String[][]{{"C3", "Pink"}});
	}

	private void addDevice(String id, String name, String desc, String price, String refPrice, String sex,
			String saleInfo, String basicInfo, String[][] deviceColors)
	{
		JsonObject d = new JsonObject();
		d.addProperty("device_id", id);
		d.addProperty("device_short_name", name);
		d.addProperty("device_desc", desc);
		d.addProperty("sale_price", price);
		d.addProperty("sale_currency_type", "0");
		d.addProperty("reference_price", refPrice);
		d.addProperty("for_sex", sex);
		d.addProperty("device_sale_info", saleInfo);
		d.addProperty("device_basic_info", basicInfo);
		JsonObject feature = new JsonObject();
		feature.addProperty("pic_path", "features/" + id + ".png");
		pictures.add("features/" + id + ".png");
		d.add("feature", feature);
		devices.put(id, d);
		JsonArray cs = new JsonArray();
		for (String[] c : deviceColors)
		{
			JsonObject color = new JsonObject();
			color.addProperty("color_id", c[0]);
			color.addProperty("color_desc", c[1]);
			JsonArray pics = new JsonArray();
			for (int i = 1; i <= 2; i++)
			{
				JsonObject pic = new JsonObject();
				pic.addProperty("pic_path", "devices/" + id + "_" + c[0] + "_" + i + ".png");
				pictures.add("devices/" + id + "_" + c[0] + "_" + i + ".png");
				pics.add(pic);
			}
			color.add("picsOfColor", pics);
			cs.add(color);
		}
		colors.put(id, cs);
	}

	// ---- test hooks ----

	/** Marks a PayPal pay key as paid (the stand-in can't ask the payment provider). */
	public synchronized void confirmPayment(String payKey)
	{
		confirmedPayments.add(payKey);
	}

	/** The order as the server keeps it (a copy), or null. */
	public synchronized JsonObject order(String orderId)
	{
		JsonObject o = orders.get(orderId);
		return o == null ? null : o.deepCopy();
	}

	/** Moves an order on (e.g. "2" shipped, "3" received), as the shop's back office would. */
	public synchronized void setOrderStatus(String orderId, String status)
	{
		orders.get(orderId).addProperty("order_status", status);
	}

	/** The reviews received so far (copies). */
	public synchronized List<JsonObject> comments()
	{
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject c : comments)
			list.add(c.deepCopy());
		return list;
	}

	// ---- requests ----

	synchronized JsonObject dispatch(int processor, int job, int action, String newData)
	{
		switch (processor + "/" + job + "/" + action)
		{
			case "0/22/0":
				return query(newData);
			case "8003/2/5":
				return reply(true, GSON.toJson(new ArrayList<>(devices.values())));
			case "8003/2/7":
				return colors.containsKey(newData) ? reply(true, GSON.toJson(colors.get(newData))) : reply(false, "unknown device");
			case "8002/1/0":
				return submitOrder(JsonParser.parseString(newData).getAsJsonObject());
			case "8002/1/1":
				return payOrder(JsonParser.parseString(newData).getAsJsonObject());
			case "8002/1/8":
				return listOrders(newData);
			case "8002/1/22":
				return orders.containsKey(newData) ? reply(true, GSON.toJson(orders.get(newData).get("soDetails"))) : reply(false, "unknown order");
			case "8002/1/9":
				return comment(JsonParser.parseString(newData).getAsJsonObject());
			case "8001/1/0":
				return recharge(JsonParser.parseString(newData).getAsJsonObject());
			case "8001/1/9":
				return rechargeHistory(newData);
			default:
				return reply(false, "unknown request");
		}
	}

	private boolean knownUser(String uid)
	{
		return uid != null && accounts.publicUser(uid) != null;
	}

	private JsonObject submitOrder(JsonObject so)
	{
		String uid = str(so.get("for_user_uid"));
		if (!knownUser(uid))
			return reply(false, "unknown user");
		JsonArray lines = so.has("soDetails") && so.get("soDetails").isJsonArray() ? so.getAsJsonArray("soDetails") : new JsonArray();
		JsonObject consignee = so.has("soConsigneeInfo") && so.get("soConsigneeInfo").isJsonObject() ? so.getAsJsonObject("soConsigneeInfo") : null;
		if (lines.size() == 0 || consignee == null || !"1".equals(str(so.get("transfer_id"))))
			return reply(false, "incomplete order");
		String orderId = "SO" + (nextOrder++);
		BigDecimal goods = BigDecimal.ZERO;
		JsonArray details = new JsonArray();
		for (JsonElement e : lines)
		{
			JsonObject line = e.getAsJsonObject();
			JsonObject device = devices.get(str(line.get("device_id")));
			int qty;
			try
			{
				qty = Integer.parseInt(str(line.get("purchase_quantity")));
			}
			catch (RuntimeException ex)
			{
				qty = 0;
			}
			if (device == null || qty < 1)
				return reply(false, "bad order line");
			BigDecimal price = new BigDecimal(str(device.get("sale_price")));
			BigDecimal amount = price.multiply(BigDecimal.valueOf(qty)).setScale(2, RoundingMode.HALF_UP);
			goods = goods.add(amount);
			JsonObject d = new JsonObject();
			d.addProperty("so_detail_id", String.valueOf(nextDetail++));
			d.addProperty("order_id", orderId);
			d.addProperty("device_id", str(device.get("device_id")));
			d.addProperty("color_id", str(line.get("color_id")));
			d.addProperty("color_desc", str(line.get("color_desc")));
			d.addProperty("purchase_quantity", String.valueOf(qty));
			d.addProperty("purchase_price", price.setScale(2, RoundingMode.HALF_UP).toPlainString());
			d.addProperty("purchase_amount", amount.toPlainString());
			d.addProperty("is_evaluate", "0");
			details.add(d);
		}
		JsonObject o = new JsonObject();
		o.addProperty("order_id", orderId);
		o.addProperty("sign", "INV-" + orderId);
		o.addProperty("for_user_uid", uid);
		o.addProperty("order_type", str(so.get("order_type")));
		o.addProperty("order_status", "0");
		o.addProperty("order_currency", "0");
		o.addProperty("order_amount", goods.setScale(2, RoundingMode.HALF_UP).toPlainString());
		o.addProperty("fare_amount", FARE.toPlainString());
		o.addProperty("order_total", goods.add(FARE).setScale(2, RoundingMode.HALF_UP).toPlainString());
		o.addProperty("transfer_id", "1");
		o.addProperty("pay_type", str(so.get("pay_type")));
		o.addProperty("create_time", AccountStore.now());
		o.add("soDetails", details);
		o.add("soConsigneeInfo", consignee.deepCopy());
		orders.put(orderId, o);
		return reply(true, GSON.toJson(o));
	}

	/** A pay key is good once: confirmed (by a test) and not used for another payment. */
	private boolean takePayment(String payKey)
	{
		if (payKey == null || !confirmedPayments.contains(payKey) || usedPayments.contains(payKey))
			return false;
		usedPayments.add(payKey);
		return true;
	}

	private JsonObject payOrder(JsonObject so)
	{
		JsonObject o = orders.get(str(so.get("order_id")));
		if (o == null)
			return reply(false, "unknown order");
		if (!"0".equals(str(o.get("order_status"))))
			return reply(false, "order is not waiting for payment");
		String payKey = str(so.get("pay_key"));
		if (!takePayment(payKey))
			return reply(false, "payment not confirmed");
		o.addProperty("order_status", "1");
		o.addProperty("pay_key", payKey);
		o.addProperty("pay_time", str(so.get("pay_time")) == null || str(so.get("pay_time")).isEmpty() ? AccountStore.now() : str(so.get("pay_time")));
		return reply(true, "true");
	}

	private JsonObject listOrders(String uid)
	{
		JsonArray list = new JsonArray();
		for (JsonObject o : orders.values())
			if (o.get("for_user_uid").getAsString().equals(uid))
				list.add(o);
		return reply(true, GSON.toJson(list));
	}

	private JsonObject comment(JsonObject c)
	{
		String uid = str(c.get("for_user_uid")), detailId = str(c.get("so_detail_id"));
		int score;
		try
		{
			score = Integer.parseInt(str(c.get("eva_score")));
		}
		catch (RuntimeException e)
		{
			score = 0;
		}
		String text = str(c.get("eva_content"));
		if (score < 1 || score > 5 || text == null || text.trim().isEmpty())
			return reply(false, "bad review");
		for (JsonObject o : orders.values())
		{
			if (!o.get("for_user_uid").getAsString().equals(uid))
				continue;
			for (JsonElement e : o.getAsJsonArray("soDetails"))
			{
				JsonObject d = e.getAsJsonObject();
				if (!d.get("so_detail_id").getAsString().equals(detailId))
					continue;
				if (!"3".equals(str(o.get("order_status"))) || "1".equals(str(d.get("is_evaluate"))))
					return reply(false, "this item can't be reviewed");
				d.addProperty("is_evaluate", "1");
				JsonObject kept = c.deepCopy();
				kept.addProperty("device_id", str(d.get("device_id")));
				comments.add(kept);
				return reply(true, "true");
			}
		}
		return reply(false, "unknown order line");
	}

	private JsonObject recharge(JsonObject h)
	{
		String uid = str(h.get("user_uid"));
		int tokens;
		try
		{
			tokens = Integer.parseInt(str(h.get("history_token")));
		}
		catch (RuntimeException e)
		{
			tokens = 0;
		}
		if (!knownUser(uid) || tokens < 1)
			return reply(false, "bad recharge");
		if (!takePayment(str(h.get("pay_key"))))
			return reply(false, "payment not confirmed");
		JsonObject kept = h.deepCopy();
		kept.addProperty("history_id", String.valueOf(nextRecharge++));
		kept.addProperty("create_time", AccountStore.now());
		recharges.add(kept);
		accounts.gifts.addScore(uid, tokens);
		return reply(true, "true");
	}

	private JsonObject rechargeHistory(String uid)
	{
		JsonArray list = new JsonArray();
		for (JsonObject h : recharges)
			if (uid != null && uid.equals(str(h.get("user_uid"))))
				list.add(h);
		return reply(true, GSON.toJson(list));
	}

	/**
	 * The app's generic query: a SELECT run on the shop's tables in H2, now token_user_token (user_uid,
	 * current_token_count: the user's points). The answer is a JSON
	 * array of rows, each an array of the asked columns as text.
	 */
	private JsonObject query(String sql)
	{
		try
		{
			try (java.sql.PreparedStatement merge = db.prepareStatement("MERGE INTO token_user_token KEY(user_uid) VALUES (?, ?)"))
			{
				for (String uid : accounts.uids())
				{
					merge.setString(1, uid);
					merge.setInt(2, accounts.gifts.score(uid));
					merge.executeUpdate();
				}
			}
			JsonArray rows = new JsonArray();
			try (java.sql.Statement st = db.createStatement(); java.sql.ResultSet rs = st.executeQuery(sql))
			{
				int n = rs.getMetaData().getColumnCount();
				while (rs.next())
				{
					JsonArray row = new JsonArray();
					for (int i = 1; i <= n; i++)
						row.add(rs.getString(i));
					rows.add(row);
				}
			}
			return reply(true, GSON.toJson(rows));
		}
		catch (java.sql.SQLException e)
		{
			return reply(false, e.getMessage());
		}
	}

	/** GET /images/&lt;pic_path&gt;: a plain grey 64x64 PNG for each picture path of the catalogue (there is no art here); 404 for others. */
	HttpHandler pictureHandler()
	{
		return (HttpExchange ex) -> {
			try
			{
				boolean known;
				synchronized (this)
				{
					known = pictures.contains(ex.getRequestURI().getPath().substring("/images/".length()));
				}
				if (!known)
				{
					ex.sendResponseHeaders(404, -1);
					return;
				}
				java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < 64; x++)
					for (int y = 0; y < 64; y++)
						img.setRGB(x, y, 0xCCCCCC);
				java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
				javax.imageio.ImageIO.write(img, "png", png);
				ex.getResponseHeaders().set("Content-Type", "image/png");
				ex.sendResponseHeaders(200, png.size());
				try (OutputStream os = ex.getResponseBody())
				{
					png.writeTo(os);
				}
			}
			finally
			{
				ex.close();
			}
		};
	}

	/** POST /MyController: the same {processorId, jobDispatchId, actionId, newData} envelope as /rest_post. */
	HttpHandler handler()
	{
		return ex -> RestHandler.answer(ex, "/MyController", this::dispatch);
	}
}

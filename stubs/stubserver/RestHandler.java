// Stand-in for the chat server's HTTP request handler: POST /rest_post dispatched by processor/job/action ids.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

class RestHandler implements HttpHandler
{
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	private final AccountStore accounts;
	private final ImHub im;

	RestHandler(AccountStore accounts, ImHub im)
	{
		this.accounts = accounts;
		this.im = im;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		answer(ex, "/rest_post", this::dispatch);
	}

	interface Dispatcher
	{
		JsonObject dispatch(int processor, int job, int action, String newData);
	}

	/** POST path: reads the {processorId, jobDispatchId, actionId, newData} envelope and answers what the dispatcher replies, as JSON. */
	static void answer(HttpExchange ex, String path, Dispatcher dispatcher) throws IOException
	{
		try
		{
			if (!"POST".equals(ex.getRequestMethod()) || !path.equals(ex.getRequestURI().getPath()))
			{
				ex.sendResponseHeaders(ex.getRequestURI().getPath().equals(path) ? 405 : 404, -1);
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JsonObject res;
			try
			{
				JsonObject req = JsonParser.parseString(body).getAsJsonObject();
				res = dispatcher.dispatch(req.get("processorId").getAsInt(), req.get("jobDispatchId").getAsInt(),
						req.get("actionId").getAsInt(), str(req.get("newData")));
			}
			catch (RuntimeException e) // bad JSON, missing or mistyped fields
			{
				res = reply(false, "bad request");
			}
			byte[] out = GSON.toJson(res).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(out);
			}
		}
		finally
		{
			ex.close();
		}
	}

	private JsonObject dispatch(int processor, int job, int action, String newData)
	{
		switch (processor + "/" + job + "/" + action)
		{
			case "1008/1/7": // register
			{
				JsonObject d = JsonParser.parseString(newData).getAsJsonObject();
				String mail = str(d.get("user_mail")), psw = str(d.get("user_psw"));
				if (mail == null || mail.trim().isEmpty() || psw == null || psw.isEmpty())
					return reply(false, "missing email or password");
				String uid = accounts.register(str(d.get("nickname")), mail, psw, str(d.get("user_sex")));
				return reply(true, uid == null ? "0" : uid);
			}
			case "1008/1/8": // password-reset request
				return reply(true, accounts.requestReset(newData) ? "1" : "0");
			case "1010/1/1": // login
			{
				JsonObject d = JsonParser.parseString(newData).getAsJsonObject();
				JsonObject user = accounts.login(str(d.get("loginName")), str(d.get("loginPsw")));
				return reply(true, user == null ? null : GSON.toJson(user));
			}
			case "1010/1/2": // logout
				if (newData != null)
				{
					accounts.logout(newData.trim());
					im.drop(newData.trim());
				}
				return reply(true, "1");
			case "1500/1/1": // friend list of uid
				return reply(true, accounts.friends.list(newData.trim()).toString());
			case "1501/1/1": // groups of uid
				return reply(true, accounts.groups.list(newData.trim()).toString());
			case "1502/1/1": case "1502/1/2": case "1502/1/3": case "1502/1/4": case "1502/1/5": case "1502/1/6": // gifts
				return reply(true, GiftRequests.handle(accounts, action, newData));
			case "1700/1/1": // latest client version
				return reply(true, accounts.profiles.latestVersion(newData));
			case "1701/1/1": case "1701/1/2": case "1701/1/3": case "1701/1/4": // profile changes
				return reply(true, accounts.profiles.update(action, newData));
			case "1820/1/1": case "1820/1/2": case "1821/1/1": case "1821/1/2": case "1821/1/3": // offline data, lookups, delete friend
				return LookupHandler.handle(accounts, im, processor * 10 + action, newData);
			case "1702/1/1": // profile photos / voice intros of uid
				return reply(true, accounts.profiles.listResources(newData));
			case "1702/1/2": // delete a profile photo / voice intro
				return reply(true, accounts.profiles.deleteResource(newData));
			case "1850/1/1": case "1850/1/2": case "1850/1/3": case "1851/1/1": case "1851/1/2": case "1851/1/3": case "1851/1/4": case "1851/1/5": case "1851/1/6": // friends and groups
				return accounts.sns.handle(im, processor * 10 + action, newData);
			case "1830/1/1": // large-file upload status
				return accounts.files.chunkStatus(newData);
			default:
				return reply(false, "unknown request");
		}
	}

	static JsonObject reply(boolean success, String returnValue)
	{
		JsonObject o = new JsonObject();
		o.addProperty("success", success);
		o.addProperty("returnValue", returnValue);
		return o;
	}

	/** A string field: primitives as their text, objects/arrays as JSON, null/absent as null. */
	static String str(JsonElement e)
	{
		if (e == null || e.isJsonNull())
			return null;
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}
}

// Stand-in for the chat server's version check and profile changes: latest APK info, the published
// APK files (GET /apk/<name>) and edits of nickname/sex/password/signature/description on the in-memory accounts.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/** Thread-safe: account changes hold the AccountStore lock, the rest this store's lock. */
public class ProfileStore
{
	private final AccountStore accounts;
	private final Map<String, String> whatsUp = new HashMap<>(), desc = new HashMap<>();
	/** The latest client version: at first the first release (versionCode 1), for which no file was published. */
	private int latestVersionCode = 1;
	private String latestApkUrl = null;
	private long latestApkSize = 0;
	/** Published APK files by name. */
	private final Map<String, byte[]> apks = new HashMap<>();

	ProfileStore(AccountStore accounts)
	{
		this.accounts = accounts;
	}

	/** Publishes a new client version (tests): its APK file is served as /apk/fileName. */
	public synchronized void setLatestVersion(int versionCode, String fileName, byte[] apk)
	{
		apks.put(fileName, apk);
		latestVersionCode = versionCode;
		latestApkUrl = "https://www.chat-server.example/apk/" + fileName;
		latestApkSize = apk.length;
	}

	/** GET /apk/&lt;name&gt;: a published APK file; 404 when none has that name. */
	com.sun.net.httpserver.HttpHandler apkHandler()
	{
		return ex -> {
			try
			{
				byte[] apk;
				synchronized (this)
				{
					apk = apks.get(ex.getRequestURI().getPath().substring("/apk/".length()));
				}
				ex.sendResponseHeaders(apk == null ? 404 : 200, apk == null ? -1 : apk.length);
				if (apk != null)
					try (java.io.OutputStream os = ex.getResponseBody())
					{
						os.write(apk);
					}
			}
			finally
			{
				ex.close();
			}
		};
	}

	/** 1700/1/1: newData = the client's versionCode; answers the AutoUpdateInfoFromServer JSON. */
	public synchronized String latestVersion(String clientVersionCode)
	{
		int client;
		try
		{
			client = Integer.parseInt(clientVersionCode.trim());
		}
		catch (RuntimeException e)
		{
			client = 0;
		}
		JsonObject o = new JsonObject();
		o.addProperty("needUpdate", client < latestVersionCode);
		o.addProperty("latestClientAPKVercionCode", String.valueOf(latestVersionCode));
		o.addProperty("latestClientAPKFileSize", String.valueOf(latestApkSize));
		o.addProperty("latestClientAPKURL", latestApkUrl);
		return o.toString();
	}

	/**
	 * 1701/1/action: newData {uid, ...}; action 1 password (old_psw, user_psw), 2 nickname+sex,
	 * 3 what_s_up, 4 user_desc. Answers "1" done, "2" wrong old password, "0" unknown user or action.
	 */
	public String update(int action, String newData)
	{
		JsonObject d = JsonParser.parseString(newData).getAsJsonObject();
		String uid = RestHandler.str(d.get("uid"));
		synchronized (accounts)
		{
			AccountStore.Account a = accounts.account(uid);
			if (a == null)
				return "0";
			switch (action)
			{
				case 1:
					if (a.password == null || !a.password.equals(RestHandler.str(d.get("old_psw"))))
						return "2";
					a.password = RestHandler.str(d.get("user_psw"));
					return "1";
				case 2:
					a.nickname = RestHandler.str(d.get("nickname"));
					a.sex = RestHandler.str(d.get("user_sex"));
					return "1";
				case 3:
				case 4:
					synchronized (this)
					{
						(action == 3 ? whatsUp : desc).put(a.uid, RestHandler.str(d.get(action == 3 ? "what_s_up" : "user_desc")));
					}
					return "1";
				default:
					return "0";
			}
		}
	}

	/** Profile photos (type 0) and voice intros (type 1): rows [resourceId, fileName, fileSize, downloadCount, time]. */
	private final Map<String, java.util.List<String[]>> resources = new HashMap<>();
	private long nextResourceId = 1;

	/** Adds a photo or voice intro of uid (tests; uploads); returns its resource id. */
	public synchronized String addResource(String uid, int type, String fileName, long fileSize)
	{
		String id = String.valueOf(nextResourceId++);
		resources.computeIfAbsent(uid + "/" + type, k -> new java.util.ArrayList<>())
				.add(new String[]{id, fileName, String.valueOf(fileSize), "0", AccountStore.now()});
		return id;
	}

	/** A voice intro uploaded to /MyVoiceUploader (an album photo to /MyPhotoUploader) is listed as the uploader's resource of type 1 (0). */
	void onUpload(String path, Map<String, byte[]> form)
	{
		int type = "/MyVoiceUploader".equals(path) ? 1 : "/MyPhotoUploader".equals(path) ? 0 : -1;
		if (type < 0 || form.get("user_uid") == null || form.get("file_name") == null)
			return;
		addResource(new String(form.get("user_uid"), java.nio.charset.StandardCharsets.UTF_8).trim(), type,
				new String(form.get("file_name"), java.nio.charset.StandardCharsets.UTF_8).trim(), form.get("file") == null ? 0 : form.get("file").length);
	}

	/** 1702/1/2: newData {res_id}; removes that photo or voice intro. Answers "1", or "0" when unknown. */
	public synchronized String deleteResource(String newData)
	{
		String id = RestHandler.str(JsonParser.parseString(newData).getAsJsonObject().get("res_id"));
		for (java.util.List<String[]> rows : resources.values())
			if (rows.removeIf(r -> r[0].equals(id)))
				return "1";
		return "0";
	}

	/** 1702/1/1: newData {uid, res_type}; answers the JSON array of rows, newest first. */
	public synchronized String listResources(String newData)
	{
		JsonObject d = JsonParser.parseString(newData).getAsJsonObject();
		java.util.List<String[]> rows = resources.getOrDefault(RestHandler.str(d.get("uid")) + "/" + RestHandler.str(d.get("res_type")),
				java.util.Collections.emptyList());
		com.google.gson.JsonArray a = new com.google.gson.JsonArray();
		for (int i = rows.size() - 1; i >= 0; i--)
		{
			com.google.gson.JsonArray row = new com.google.gson.JsonArray();
			for (String v : rows.get(i))
				row.add(v);
			a.add(row);
		}
		return a.toString();
	}

	public synchronized String whatsUp(String uid)
	{
		return whatsUp.get(uid);
	}

	public synchronized String desc(String uid)
	{
		return desc.get(uid);
	}
}

// Stand-in for the chat server's account store: in-memory accounts, login tokens and reset requests.
package stubserver;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Thread-safe (every method is synchronized) in-memory account store. */
public class AccountStore
{
	static final class Account
	{
		String uid, mail, nickname, sex, password, registerTime, latestLoginTime, token;
	}

	/** How many friends an account may have (the login answer's maxFriend). */
	static final int MAX_FRIENDS = 100;

	private final Map<String, Account> byUid = new HashMap<>();
	private final Map<String, Account> byMail = new HashMap<>();
	private long nextUid = 400001;
	private String lastResetRequest;

	static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}

	private static String mailKey(String mail)
	{
		return mail == null ? "" : mail.trim().toLowerCase(Locale.ROOT);
	}

	/** Creates an account; returns its new uid, or null when the email is already taken. */
	public synchronized String register(String nickname, String mail, String password, String sex)
	{
		String key = mailKey(mail);
		if (byMail.containsKey(key))
			return null;
		Account a = new Account();
		a.uid = String.valueOf(nextUid++);
		a.mail = mail.trim();
		a.nickname = nickname;
		a.sex = sex;
		a.password = password;
		a.registerTime = now();
		byUid.put(a.uid, a);
		byMail.put(key, a);
		return a.uid;
	}

	/** Records a password-reset request; false when the email is unknown. */
	public synchronized boolean requestReset(String mail)
	{
		Account a = byMail.get(mailKey(mail));
		if (a == null)
			return false;
		lastResetRequest = a.mail;
		return true;
	}

	public synchronized String lastResetRequest()
	{
		return lastResetRequest;
	}

	/**
	 * Logs in by uid or email. On success issues a new token (replacing the old one) and returns
	 * the user as a JSON object; returns null for an unknown account or a wrong password.
	 */
	public synchronized JsonObject login(String loginName, String password)
	{
		if (loginName == null)
			return null;
		Account a = byUid.get(loginName.trim());
		if (a == null)
			a = byMail.get(mailKey(loginName));
		if (a == null || a.password == null || !a.password.equals(password))
			return null;
		a.token = UUID.randomUUID().toString().replace("-", "");
		a.latestLoginTime = String.valueOf(System.currentTimeMillis());
		JsonObject u = publicUser(a.uid);
		u.addProperty("token", a.token);
		u.addProperty("maxFriend", String.valueOf(MAX_FRIENDS));
		return u;
	}

	/** Friend relations and groups of these accounts. */
	public final FriendStore friends = new FriendStore(this);
	public final GroupStore groups = new GroupStore(this);
	public final GiftStore gifts = new GiftStore(this);
	public final ProfileStore profiles = new ProfileStore(this);
	public final FriendRequestStore requests = new FriendRequestStore(this);
	public final SnsStore sns = new SnsStore(this);
	public final MallStore mall = new MallStore(this);
	public final FileStore files = new FileStore(); // uploads, large files
	/** Whether a uid is logged in on the IM side (set by ImHub; read for friends' liveStatus). */
	public volatile java.util.function.Predicate<String> isOnline = u -> false;
	{ files.uploadListener = profiles::onUpload; } // voice intros

	/** The uid registered with mail (case-insensitive), or null. */
	public synchronized String uidByMail(String mail)
	{
		Account a = byMail.get(mailKey(mail));
		return a == null ? null : a.uid;
	}

	/** Every registered uid (user search). */
	public synchronized java.util.List<String> uids()
	{
		return new java.util.ArrayList<>(byUid.keySet());
	}

	/**
	 * The account's public fields as a user JSON object (no token, no password), with its last login,
	 * what's up, description and whether it is online now; null if unknown.
	 */
	public synchronized JsonObject publicUser(String uid)
	{
		Account a = uid == null ? null : byUid.get(uid);
		if (a == null)
			return null;
		JsonObject u = new JsonObject();
		u.addProperty("user_uid", a.uid);
		u.addProperty("user_mail", a.mail);
		u.addProperty("nickname", a.nickname);
		u.addProperty("user_sex", a.sex);
		u.addProperty("register_time", a.registerTime);
		u.addProperty("latest_login_time", a.latestLoginTime);
		u.addProperty("whatsUp", profiles.whatsUp(a.uid));
		u.addProperty("userDesc", profiles.desc(a.uid));
		u.addProperty("liveStatus", isOnline.test(a.uid) ? 1 : 0);
		return u;
	}

	/** The account of uid or null; callers in this package change it while holding this store's lock. */
	synchronized Account account(String uid)
	{
		return uid == null ? null : byUid.get(uid.trim());
	}

	/** Forgets the account's token. */
	public synchronized void logout(String uid)
	{
		Account a = uid == null ? null : byUid.get(uid.trim());
		if (a != null)
			a.token = null;
	}

	/** True when token is the one the last login issued for uid. */
	public synchronized boolean checkToken(String uid, String token)
	{
		Account a = uid == null ? null : byUid.get(uid);
		return a != null && a.token != null && a.token.equals(token);
	}
}

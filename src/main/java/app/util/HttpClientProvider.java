package app.util;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * The shared OkHttp client, and the one setting that points the app's servers at another machine.
 * <p>
 * The code names its servers under *.example hosts. When the system property "chat.server"
 * holds "host:port", every *.example address is sent to http://host:port instead, and the IM
 * server is taken to listen on port+1 of that host.
 */
public abstract class HttpClientProvider
{
	private static OkHttpClient client = null;

	public static synchronized OkHttpClient getHttpClient()
	{
		if (client == null)
		{
			// The interceptor rewrites each request when it is sent, so a changed setting applies
			// to later requests without rebuilding the client.
			client = new OkHttpClient.Builder()
					.connectTimeout(15, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
							.url(resolve(chain.request().url().toString())).build()))
					.build();
		}
		return client;
	}

	/**
	 * @return the "host:port" of the setting, or null when the code's own addresses are used
	 */
	public static String getServerOverride()
	{
		String s = System.getProperty("chat.server");
		return (s == null || s.trim().isEmpty()) ? null : s.trim();
	}

	/**
	 * @return the IM server's host: the setting's host, else the code's server
	 */
	public static String getImHost()
	{
		String override = getServerOverride();
		return override == null ? "www.chat-server.example" : override.split(":")[0];
	}

	/**
	 * @return the IM server's port: the setting's port + 1, else 7901
	 */
	public static int getImPort()
	{
		String override = getServerOverride();
		// There is no fallback when the part after ':' is missing or not a number; parsing fails.
		return override == null ? 7901 : Integer.parseInt(override.split(":")[1]) + 1;
	}

	/**
	 * Rewrites a *.example address to the server that the setting names; others stay as they are.
	 */
	public static String resolve(String url)
	{
		String override = getServerOverride();
		HttpUrl parsed = HttpUrl.parse(url);
		if (override == null || parsed == null || !parsed.host().endsWith(".example"))
			return url;
		String[] hostPort = override.split(":");
		return parsed.newBuilder().scheme("http").host(hostPort[0])
				.port(Integer.parseInt(hostPort[1])).build().toString();
	}
}

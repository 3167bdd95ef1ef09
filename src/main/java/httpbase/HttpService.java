/*
 * Each instance pairs a base url with a servlet path under an id. sendToServer serializes the
 * request with Gson, posts it, and parses the reply. Every failure path ends in a fallback result
 * whose return value is the registry's network-failure text.
 */
package httpbase;

import android.util.Log;

import com.google.gson.Gson;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;

import app.util.HttpClientProvider;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 一个HTTP服务端点：把DataFromClient以JSON POST到 url+servlet，并把应答解析为DataFromServer。
 */
public class HttpService
{
	private static final String TAG = HttpService.class.getSimpleName();
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	private final String id;
	private final String url;
	private final String servlet;

	public HttpService(String id, String url, String servlet)
	{
		this.id = id;
		this.url = url;
		this.servlet = servlet;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * 同步发送请求（不能在主线程中调用）。网络或解析失败时返回success为false的结果。
	 */
	public DataFromServer sendToServer(DataFromClient dfc)
	{
		Gson gson = new Gson();
		// The two parts are joined as they are, so either url must end with a slash or servlet
		// must start with one.
		Request request = new Request.Builder().url(url + servlet)
				.post(RequestBody.create(JSON, gson.toJson(dfc))).build();
		try (Response response = HttpClientProvider.getHttpClient().newCall(request).execute())
		{
			if (response.isSuccessful() && response.body() != null)
			{
				// The body is read once as a whole string; a blank body makes Gson return null,
				// which falls through to the failure result.
				DataFromServer dfs = gson.fromJson(response.body().string(), DataFromServer.class);
				if (dfs != null)
					return dfs;
			}
			// Reached on a non-success status, a missing body or a null parse; no exception is
			// thrown to the caller.
			Log.w(TAG, "HTTP " + response.code() + " from " + request.url());
		}
		catch (Exception e)
		{
			Log.w(TAG, e.getMessage(), e);
		}
		// Built only after any failure, so callers always get a non-null result.
		DataFromServer failed = new DataFromServer();
		failed.setReturnValue(HttpServiceRegistry.getNetworkFailedMessage());
		return failed;
	}
}

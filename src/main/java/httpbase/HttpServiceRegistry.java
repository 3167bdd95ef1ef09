/*
 * Keeps a map from tag to HttpService, with one shared failure message for all services.
 */
package httpbase;

import java.util.HashMap;
import java.util.Map;

/**
 * 按名称登记HTTP服务。
 */
public class HttpServiceRegistry
{
	/** 网络请求失败时返回给调用方的提示 */
	protected static String networkFailedMessage = "Network failure";

	private final Map<String, HttpService> services = new HashMap<>();

	public static String getNetworkFailedMessage()
	{
		return networkFailedMessage;
	}

	protected Map<String, HttpService> getServices()
	{
		return services;
	}

	public void addService(String tag, HttpService service)
	{
		// A tag already present is replaced by the new service.
		services.put(tag, service);
	}

	public HttpService getService(String tag)
	{
		return services.get(tag);
	}
}

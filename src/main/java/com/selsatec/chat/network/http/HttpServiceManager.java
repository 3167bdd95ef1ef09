/*
 * Keeps one lazily created registry of HTTP services, which builds and registers the
 * "default_service" entry on its first lookup; the first getInstance call also sets the static
 * network-failure message from a string resource.
 */
package com.selsatec.chat.network.http;

import httpbase.HttpService;
import httpbase.HttpServiceRegistry;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

public class HttpServiceManager
		extends HttpServiceRegistry
{
	private static HttpServiceManager instance = null;

	public static HttpServiceManager getInstance()
	{
		if (instance == null)
		{
			networkFailedMessage = MyApplication.getInstance().getString(R.string.general_network_faild);
			instance = new HttpServiceManager();
		}
		return instance;
	}

	
	@Override
	public HttpService getService(String tag)
	{
		// Any tag other than the default one that was never added yields null.
		HttpService service = (HttpService) getServices().get(tag);
		// default_service 在首次获取时才创建并注册
		if(service == null && "default_service".equals(tag))
		{
			service = new HttpService(tag, "https://www.chat-server.example/", "rest_post");
			addService(tag, service);
		}
		
		return service;
	}
	
}

/*
 * Supplies the mall with fixed service and image locations and with user values drawn from the
 * AuthSession it is given. The token and email are read from the session on every call, so they
 * follow login and logout without rebuilding the config.
 */
package com.selsatec.mall;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.HashMap;
import java.util.Map;

import f0.AuthSession;

/**
 * 本应用的商城配置：商城服务在聊天服务器上（servlet为MyController），商城以登录用户的uid作为访问令牌，
 * 未登录时商城不可用（isReady为false）。付款网关的参数由getExtraParams给出。
 */
public class AppMallConfig extends MallConfig
{
	public static final String SERVICE_URL = "https://mall.chat-server.example/";
	public static final String APP_ID = "mall";

	private final AuthSession session;
	private final Map<String, String> gatewayConfig = new HashMap<String, String>();

	public AppMallConfig(AuthSession session)
	{
		super(SERVICE_URL, APP_ID);
		this.session = session;
		// The three gateway entries are filled once here. getExtraParams hands out this same map,
		// so a change a caller makes to it is seen by later calls.
		gatewayConfig.put("__seller_acount__", "seller@pay.chat-server.example");
		gatewayConfig.put("__express_check_out_url__", "https://pay.chat-server.example/cgi-bin/webscr");
		gatewayConfig.put("__express_check_out_return_url__", "https://mall.chat-server.example/paid");
	}

	@Override
	public String getServiceUrl()
	{
		return SERVICE_URL;
	}

	@Override
	public String getServiceName()
	{
		return "MyController";
	}

	/** 登录用户的uid；未登录时为null */
	@Override
	public String getAccessToken()
	{
		UserEntity me = session.getLocalUserInfo();
		// Returns null when the session holds no user.
		return me == null ? null : me.getUser_uid();
	}

	/** 付款网关参数：__seller_acount__、__express_check_out_url__、__express_check_out_return_url__ */
	@Override
	public Map getExtraParams()
	{
		return gatewayConfig;
	}

	@Override
	public String getEmail()
	{
		UserEntity me = session.getLocalUserInfo();
		return me == null ? null : me.getUser_mail();
	}

	@Override
	public String getImageRootUrl()
	{
		// SERVICE_URL ends with a slash, so appending images/ gives a path under the service root.
		return SERVICE_URL + "images/";
	}

	@Override
	public String getImageCacheDir()
	{
		// The directory is the app cache dir plus /mall_images; nothing here creates it.
		return MyApplication.getInstance().getCacheDir().getAbsolutePath() + "/mall_images";
	}

}

/*
 * Holds app-wide mall settings: the service URL and app id as statics, a ShopCart and a
 * ShoppingCart per instance, and abstract hooks a concrete config fills in for the token, email
 * and image locations. Code reaches the active config through getProvider, which asks the
 * application object.
 */
package com.selsatec.mall;

import android.app.Activity;
import android.content.Context;

import httpbase.HttpService;

import com.selsatec.chat.MyApplication;
import com.selsatec.mall.logic.shop.ShopCart;
import com.selsatec.mall.logic.shop.ShoppingCart;

import java.util.Map;

public abstract class MallConfig {

	public interface ConfigProvider {
		public abstract MallConfig getConfig();
	}

	/**
	 * Written by each constructor call, so the latest config wins; the default service reads
	 * serviceUrl when it is first created.
	 */
	public static String serviceUrl;
	public static String appId;

	private ShopCart shopService;

	private ShoppingCart deviceService;

	/**
	 * The context argument is not used; the provider comes from the application instance.
	 */
	public static synchronized ConfigProvider getProvider(Context context) {
		return MyApplication
				.getInstance().getHelper();
	}

	public String getAppId() {
		return appId;
	}

	/**
	 * Both service getters return the same default service from the registry.
	 */
	public HttpService getHttpService() {
		return ControllerRegistry.getInstance().getDefaultService();
	}

	public ShopCart getShopService() {
		return shopService;
	}

	public HttpService getDefaultService() {
		return ControllerRegistry.getInstance().getDefaultService();
	}

	public ShoppingCart getDeviceService() {
		return deviceService;
	}

	public abstract String getServiceUrl();

	public abstract String getServiceName();

	public abstract String getAccessToken();

	public abstract Map getExtraParams();

	/** 当前用户的邮箱（填写收货信息时的缺省值），未登录时为null */
	public abstract String getEmail();

	/** 商品图片的根地址，图片路径接在其后 */
	public abstract String getImageRootUrl();

	/** 商品图片的本地缓存目录 */
	public abstract String getImageCacheDir();

	/**
	 * A config counts as ready once it has an access token; DataRequestTask sends nothing before
	 * that.
	 */
	public boolean isReady() {
		return getAccessToken() != null;
	}

	public void onSetup(Activity activity) {
	}

	public MallConfig(String serviceUrl, String appId) {

		MallConfig.serviceUrl = serviceUrl;
		MallConfig.appId = appId;
		this.shopService = null;
		this.deviceService = null;
		this.shopService = new ShopCart();
		this.deviceService = new ShoppingCart();

	}

}

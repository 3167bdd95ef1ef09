package com.selsatec.mall;

import android.app.Activity;
import android.content.Context;

import remote.HttpService;

import com.selsatec.chat.MyApplication;
import com.selsatec.mall.logic.shop.ShopCart;
import com.selsatec.mall.logic.shop.ShoppingCart;

import java.util.Map;

public abstract class MallConfig {

	public interface ConfigProvider {
		public abstract MallConfig getConfig();
	}

	public static String serviceUrl;
	public static String appId;

	private ShopCart shopService;

	private ShoppingCart deviceService;

	public static synchronized ConfigProvider getProvider(Context context) {
		return MyApplication
				.getInstance().getHelper();
	}

	public String getAppId() {
		return appId;
	}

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

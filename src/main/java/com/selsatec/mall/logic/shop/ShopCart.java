package com.selsatec.mall.logic.shop;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.mall.MallConfig;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.mall.shop.dto.Device;

import util.ServerResultUtils;
import app.shop.FormEncoder;

import java.util.ArrayList;

/**
 * Holds the device list loaded from the device service; findDeviceById searches it.
 */
public class ShopCart {
	
	private static final String TAG = "a";

	/**
	 * Fetches the device list off the UI thread and applies it on the UI thread. Subclasses get
	 * onStart before loading, onSuccess on a successful reply and onDataReady only when the reply
	 * also carries a list.
	 */
	public abstract static class CartLoadTask 
										extends AsyncTask {
		
		private Activity activity;
		private ShopCart cart;
		
		public CartLoadTask(Activity activity, ShopCart cart) {
			super();
			this.activity = activity;
			this.cart = cart;
		}	

		@Override
		protected DataFromServer doInBackground(Object... params) {
			return ShopCart.fetchCart(cart, activity);
		}	

		/**
		 * The method is called on UI thread when data loading has been
		 * done.
		 */
		@Override
		protected void onPostExecute(Object data) {
			handleResult((DataFromServer)data);
		}
		
		/**
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			onStart();
		}

		/**
		 * Invoked when the task is scheduled to run. 
		 */
		protected abstract void onStart(); 
		
		/**
		 * Invoked when data is retrieved successfully.
		 */
		protected abstract void onSuccess();
		
		/**
		 * Invoked when data is ready.
		 */
		protected abstract void onDataReady();
		
		protected void handleResult(DataFromServer result){
			// A null result, such as a failed send, is treated like a failed response.
			if (result != null && 
					ServerResultUtils.check(result, activity)) {
				Log.d(TAG, "--\u6210\u529f");
				onSuccess();
				ArrayList items = FormEncoder.listOf(result, Device.class);
				// A successful reply without a list leaves the current items unchanged and skips
				// onDataReady.
				if (items != null) {
					applyCartItems(cart, items);
					onDataReady();
				}
			}
			else {
				Log.d(TAG, "--\u5931\u8d25");
			}
		
		}	

	}
	
	private boolean loaded = false;
	
	private ArrayList cartItems = new ArrayList();
	
	/**
	 * Find an item in the given cart by a device id.
	 * @param deviceId
	 * @return The found item, or null if there is no such item.
	 */
	public Device findDeviceById(String deviceId) {
		if (cartItems != null) {
			for (Device d : (ArrayList<Device>)cartItems) {
				if (d.getDevice_id().equals(deviceId)) {
					return d;
				}
			}
		}
		return null;
	}	
	
	
	
	public ArrayList getCartItems() {
		return cartItems;
	}
	
	/**
	 * Clears first, so with a null list the cart ends up empty and loaded keeps its previous
	 * value.
	 */
	private void replaceItems(ArrayList items) {
		cartItems.clear();
		if (items != null) {
			// loaded stays true after the first non-null list, even if later lists are empty.
			loaded = true;
			for (Device e : (ArrayList<Device>)items) {
				cartItems.add(e);
			}
		}
	}

	public boolean isLoaded() {
		return loaded;
	}
	
	static DataFromServer fetchCart(ShopCart cart, 
			Activity activity) {
		return cart.sendCartRequest(activity);
	}
	
	private DataFromServer sendCartRequest(Activity activity) {
		return MallConfig.getProvider(activity).getConfig().getHttpService().sendToServer(
				DataFromClient.newInstance()
				.setProcessorId(8003)
				.setJobDispatchId(2)
				.setActionId(5));			
	}
	
	static void applyCartItems(ShopCart cart, ArrayList items) {
		cart.replaceItems(items);
	}
}

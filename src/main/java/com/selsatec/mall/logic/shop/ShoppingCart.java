/*
 * In-memory list of order lines, one per device and color pair, where adding a pair that is
 * already present merges the quantities. The totals are recomputed from the lines on every call.
 * getDetails returns the list itself, so callers share and can change the cart's state.
 */
package com.selsatec.mall.logic.shop;

import android.app.Activity;

import com.selsatec.mall.MallConfig;
import com.selvanor.mall.shop.dto.Device;
import com.selvanor.mall.shop.dto.SODetail;

import java.util.ArrayList;

import util.StringUtils;

public class ShoppingCart {
	private ArrayList details = new ArrayList();
	
	public int addDetail(Activity activity, 
					String deviceId, 
					String colorId,
					String colorDesc,
					int quantity) {
		// An existing line for the same device and color is merged, e.g. adding 2 to a line
		// holding "3" stores "5" and returns 5, while a new line takes the device's sale price and
		// returns the quantity given.
		SODetail item = this.findDetail(deviceId, colorId);
		if(item != null) {
			quantity = quantity + Integer.parseInt(item.getPurchase_quantity());
			item.setPurchase_quantity(String.valueOf(quantity));
		} else {
			Device device = MallConfig.getProvider(activity).getConfig().getShopService().findDeviceById(deviceId);
			item = new SODetail();
			item.setDevice_id(deviceId);
			item.setColor_id(colorId);
			item.setColor_desc(colorDesc);
			item.setPurchase_quantity(String.valueOf(quantity));
			item.setPurchase_price(device.getSale_price());
			
			this.details.add(item);
		}
		return quantity;
	}
	
	public void clearCart() {
		this.details.clear();
	}
	
	/**
	 * Linear scan in which the first matching line wins, and equals is called on each stored id.
	 */
	public SODetail findDetail(String deviceId, String colorId) {
		for(Object e : details) {
			SODetail d = (SODetail) e;
			if(d.getDevice_id().equals(deviceId) && d.getColor_id().equals(colorId)) {
				return d;
			}
		}
		return null;
	}
	
	public double getTotalAmount() {
		double t = 0d;
		for(Object e : details) {
			SODetail s = (SODetail) e;
			// Adds up each line's stored purchase amount after parsing it; price and quantity are
			// not multiplied here.
			t = t + StringUtils.parseAmount(s.getPurchase_amount());
		}
		return t;
	}
	
	public int getTotalQuantity() {
		int t = 0;
		for(Object e:details) {
			SODetail s = (SODetail) e;
			t = t + StringUtils.parseQuantity(s.getPurchase_quantity());
		}
		return t;
	}
	
	public ArrayList getDetails() {
		return this.details;
	}
}

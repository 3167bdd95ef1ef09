/*
 * Each shop screen has a builder that stores its arguments in Intent extras under fixed keys, and
 * a reader that takes them back out. A builder and its reader must agree on the key and the type.
 * Objects travel as Serializable extras and are cast when read, so a missing extra reads as null,
 * and an extra of another type under the same key throws ClassCastException.
 */
package app.shop;

import android.app.Activity;
import android.content.Intent;

import com.selsatec.mall.CommonPaymentActivity;
import com.selsatec.mall.WebPostActivity;
import com.selsatec.mall.logic.shop.GoodDetailActivity;
import com.selsatec.mall.logic.shop.OrderComfirmActivity;
import com.selsatec.mall.logic.shop.OrderConfirmCommentActivity;
import com.selsatec.mall.logic.shop.OrderConfirmDetailActivity;
import com.selsatec.mall.logic.shop.OrderConfirmShippingAddressActivity;
import com.selsatec.mall.logic.shop.ShopCarActivity;
import com.selvanor.mall.score.dto.TokenRechangeHistory;
import com.selvanor.mall.shop.dto.Device;
import com.selvanor.mall.shop.dto.SO;
import com.selvanor.mall.shop.dto.SOConsigneeInfo;
import com.selvanor.mall.shop.dto.SODetail;

import java.util.ArrayList;

/**
 * 商城各界面的Intent及其参数的读取。
 */
public abstract class IntentFactory
{
	private static final String DEVICE = "device";
	/** 收货人信息：打开收货地址界面时的输入，也是其返回结果的键 */
	private static final String CONSIGNEE = "__consignee$info$dto__";
	private static final String SO_DETAIL = "so_detail";
	/**
	 * The order key is used by both the order detail screen and the payment screen, so both read
	 * an SO under it.
	 */
	private static final String ORDER = "SO";
	private static final String RECHARGE = "recharge_history";
	private static final String PAYMENT_TYPE = "payment_type";
	private static final String URL = "url";
	private static final String DATA = "data";

	public static Intent goodDetailIntent(Activity activity, Device device)
	{
		return new Intent(activity, GoodDetailActivity.class).putExtra(DEVICE, device);
	}

	public static Device getGoodDetailDevice(Intent intent)
	{
		// Reads what goodDetailIntent stored; the result is null when the intent carries no
		// device.
		return (Device) intent.getSerializableExtra(DEVICE);
	}

	public static Intent shopCarIntent(Activity activity)
	{
		return new Intent(activity, ShopCarActivity.class);
	}

	public static Intent orderConfirmIntent(Activity activity)
	{
		return new Intent(activity, OrderComfirmActivity.class);
	}

	public static Intent shippingAddressIntent(Activity activity, SOConsigneeInfo consignee)
	{
		return new Intent(activity, OrderConfirmShippingAddressActivity.class).putExtra(CONSIGNEE, consignee);
	}

	public static SOConsigneeInfo getShippingAddressInfo(Intent intent)
	{
		return (SOConsigneeInfo) intent.getSerializableExtra(CONSIGNEE);
	}

	public static Intent orderDetailIntent(Activity activity, SO order)
	{
		return new Intent(activity, OrderConfirmDetailActivity.class).putExtra(ORDER, order);
	}

	public static SO getSalesOrder(Intent intent)
	{
		return (SO) intent.getSerializableExtra(ORDER);
	}

	public static Intent orderCommentIntent(Activity activity, SODetail detail)
	{
		return new Intent(activity, OrderConfirmCommentActivity.class).putExtra(SO_DETAIL, detail);
	}

	public static SODetail getOrderCommentDetail(Intent intent)
	{
		return (SODetail) intent.getSerializableExtra(SO_DETAIL);
	}

	/**
	 * 付款界面：付订单时history为null，充值时order为null；type为CommonPaymentActivity.TYPE_DEVICE或TYPE_INTEGRAL
	 */
	public static Intent paymentIntent(Activity activity, SO order, TokenRechangeHistory history, String type)
	{
		// The unused one of order or history is stored as null, so the payment screen gets null
		// for that side and tells the two cases apart by type.
		return new Intent(activity, CommonPaymentActivity.class).putExtra(ORDER, order).putExtra(RECHARGE, history)
				.putExtra(PAYMENT_TYPE, type);
	}

	/** @return [订单, 充值记录, 付款类型] */
	public static ArrayList getPaymentExtras(Intent intent)
	{
		// The list always has three entries, and any of them may be null; callers must cast each
		// element to SO, TokenRechangeHistory and String.
		ArrayList list = new ArrayList();
		list.add(intent.getSerializableExtra(ORDER));
		list.add(intent.getSerializableExtra(RECHARGE));
		list.add(intent.getStringExtra(PAYMENT_TYPE));
		return list;
	}

	/** 以POST方式打开付款网页：data为已编码的表单 */
	public static Intent webPostIntent(Activity activity, String url, String data)
	{
		return new Intent(activity, WebPostActivity.class).putExtra(URL, url).putExtra(DATA, data);
	}

	/** @return [url, data] */
	public static ArrayList getWebPostExtras(Intent intent)
	{
		// Two entries, url then data; each is null when the intent was not built by webPostIntent.
		ArrayList list = new ArrayList();
		list.add(intent.getStringExtra(URL));
		list.add(intent.getStringExtra(DATA));
		return list;
	}
}

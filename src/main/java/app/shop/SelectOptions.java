/*
 * Fills OptionList objects for the shop's choice widgets. Each add pairs a value with the label
 * shown, and chained adds keep their order.
 */
package app.shop;

import android.app.Activity;
import android.widget.Spinner;

import com.selsatec.chat.R;

import java.util.Locale;

import ui.OptionList;

/**
 * 商城中的选项：国家、订单状态、币种和性别。
 */
public abstract class SelectOptions
{
	/** 国家（ISO 3166代码及其在当前语言下的名称） */
	public static OptionList createCountryOptions(Activity activity)
	{
		OptionList list = new OptionList();
		for (String code : Locale.getISOCountries())
			list.add(code, new Locale("", code).getDisplayCountry());
		return list;
	}

	/** 找到国家选择框（选项由WidgetUtils.OptionsLoader装入） */
	public static Spinner bindCountrySpinner(Activity activity, int spinnerId)
	{
		// Only finds and casts the view; it loads no options.
		return (Spinner) activity.findViewById(spinnerId);
	}

	/** 订单状态：0待付款、1已付款、2已发货、3已收货 */
	public static OptionList createTransferStatusOptions(Activity activity)
	{
		return new OptionList()
				.add("0", activity.getString(R.string.common_mall_order_status_unpaid))
				.add("1", activity.getString(R.string.common_mall_order_status_paid))
				.add("2", activity.getString(R.string.common_mall_order_status_shipped))
				.add("3", activity.getString(R.string.common_mall_order_status_received));
	}

	/** 币种：0美元、1人民币 */
	public static OptionList createDollarOptions()
	{
		return new OptionList().add("0", "$").add("1", "\uffe5");
	}

	/** 性别：1男、0女 */
	public static OptionList createGenderOptions(Activity activity)
	{
		return new OptionList()
				.add("1", activity.getString(R.string.common_general_male))
				.add("0", activity.getString(R.string.common_general_female));
	}
}

/*
 * Shows the order's shipping recipient on a confirmation screen and lets the user pick another one
 * on a separate screen. The constructor looks up the views and wires the select button. A click
 * either runs the mall config setup or launches the address screen with the current recipient. The
 * host activity must forward its activity results to onConsigneeResult, which reveals the detail
 * views and hands the returned recipient to setConsignee. setConsignee fills the name and address
 * at once, and fills the country label from an option list loaded in the background. isComplete
 * reports whether eight required recipient fields all hold text.
 */
package com.selsatec.mall.logic.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.chat.R;
import com.selsatec.mall.MallConfig;
import com.selvanor.mall.shop.dto.SOConsigneeInfo;

import ui.OptionList;
import app.shop.IntentFactory;
import app.shop.SelectOptions;

public class ConsigneeSection {
	/**
	 * Current recipient; while it is null, isComplete returns false and refreshViews leaves the
	 * views untouched.
	 */
	private SOConsigneeInfo consignee = null;
	private TextView emptyHintView = null;
	private TextView nameView = null;
	private TextView countryCityView = null;
	private TextView addressView = null;
	private Button selectButton = null;	
	private ViewGroup consigneeLayout = null;
	
	private Activity activity = null;
	
	/**
	 * 检测字符串是否有内容
	 */
	private boolean isNotBlank(String value) {
		// Whitespace-only text counts as blank, so a field holding "  " makes isComplete false.
		return value != null && value.trim().length() > 0;
	}
	
	/**
	 * 检测收货人信息是否完整
	 */
	public boolean isComplete() {
		// The null check comes first so the getters are never called on a missing recipient, and
		// the first blank field ends the check with false.
		return (
				this.consignee != null && 
				 isNotBlank(this.consignee.getConsignee_surname()) &&
				 isNotBlank(this.consignee.getConsignee_name()) &&
				 isNotBlank(this.consignee.getCity_of_consignee()) &&
				 isNotBlank(this.consignee.getAddr_of_consignee()) &&
				 isNotBlank(this.consignee.getCode_of_consignee()) &&
				 isNotBlank(this.consignee.getMail_of_consignee()) &&
				 isNotBlank(this.consignee.getPhone_of_consignee()) &&
				 isNotBlank(this.consignee.getCountry_of_consignee())
		);
	}
	private void bindSelectButton() {
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the config is not ready, the click only starts setup and returns, so the
				// user has to click again to open the address screen.
				if(!MallConfig.getProvider(activity).getConfig().isReady()) {
					MallConfig.getProvider(activity).getConfig().onSetup(activity);
					return;
				}
				// 990 is the request code answered in onConsigneeResult
				activity.startActivityForResult(
					IntentFactory.shippingAddressIntent(activity, consignee), 990);
			}
		});
	}
	
	private void findViews() {
		emptyHintView = (TextView) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_shipping_info_null);
		nameView = (TextView) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_consignee_nameView);
		countryCityView = (TextView) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_consignee_countryAndCityView);
		addressView = (TextView) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_consignee_addrView);
		consigneeLayout = (ViewGroup) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_consignee_LL);
		selectButton = (Button) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_consignee_btn);
		
		// The section starts in its empty state: the hint is visible and the detail views stay
		// hidden until a successful result arrives.
		emptyHintView.setVisibility(View.VISIBLE);
		nameView.setVisibility(View.GONE);
		countryCityView.setVisibility(View.GONE);
		addressView.setVisibility(View.GONE);
	}
	
	private void refreshViews() {
		if(consignee != null) {
			// Surname and name are joined by one space, e.g. "A" and "B" give "A B".
			this.nameView.setText(this.consignee.getConsignee_surname() + " " + this.consignee.getConsignee_name());
			this.addressView.setText(this.consignee.getAddr_of_consignee());
			
			// The country options are built off the main thread, and onPostExecute runs back on
			// the UI thread, where setting view text is allowed.
			new AsyncTask() {
				@Override
				protected OptionList doInBackground(Object... paramVarArgs) {
					return SelectOptions.createCountryOptions(activity);
				}
				
				protected void bindCountry(OptionList list) {
					// If no option list was built, the country and city view keeps its previous
					// text.
					if(list != null) {
						// Shows "<country label>, <city>", where the label is looked up by the
						// recipient's stored country value.
						countryCityView.setText(
								list.getLabel(consignee.getCountry_of_consignee()) +
								", " + consignee.getCity_of_consignee()
						);
					}
				}
				
				@Override
				protected void onPostExecute(Object result) {
					bindCountry((OptionList) result);
				}
			}.execute();
		}
	}
	
	public SOConsigneeInfo getConsignee() {
		return consignee;
	}
	public Button getSelectButton() {
		return selectButton;
	}
	public void setConsignee(SOConsigneeInfo dto) {
		this.consignee = dto;
		this.refreshViews();
	}
	public void onConsigneeResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored, and a result other than RESULT_OK leaves the views and
		// the stored recipient unchanged.
		switch(requestCode) {
			case 990:
				if(resultCode == Activity.RESULT_OK) {
					emptyHintView.setVisibility(View.GONE);
					nameView.setVisibility(View.VISIBLE);
					countryCityView.setVisibility(View.VISIBLE);
					addressView.setVisibility(View.VISIBLE);			
					
					// Reads the recipient from the result extras under this exact key.
					SOConsigneeInfo dto = (SOConsigneeInfo) data.getExtras().
							getSerializable("__consignee$info$dto__");
					this.setConsignee(dto);
				}
				break;
		};
	}
	
	/**
	 * findViews must run before bindSelectButton, because the listener is set on the button that
	 * findViews looks up, and the activity's layout must already contain these ids.
	 */
	public ConsigneeSection(Activity act) {
		activity = act;
		this.findViews();
		this.bindSelectButton();
	}
}

/*
 * Edits a shipping consignee and returns it to the caller. An address passed in the intent is kept
 * in inputConsigneeInfo, the email box is prefilled from the mall config, and the country options
 * load asynchronously. The form is filled from the input only after the options load, so the saved
 * country can be selected, and a passed-in email then replaces the configured one. On submit the
 * fields are checked in a fixed order, and a valid form is built into a new SOConsigneeInfo and
 * returned with RESULT_OK under the "__consignee$info$dto__" extra.
 */
package com.selsatec.mall.logic.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.shop.FormEncoder;
import app.shop.IntentFactory;
import app.shop.SelectOptions;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.mall.MallConfig;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.mall.shop.dto.SOConsigneeInfo;

import ui.OptionList;
import ui.OptionSpinnerAdapter;

public class OrderConfirmShippingAddressActivity extends DataLoadableActivity {
	
	private EditText suname;
	private EditText name;
	private Spinner countrySpinner;
	private EditText city;
	private EditText address;
	private EditText code;
	private EditText email;
	private EditText phone;
	private EditText appender;
	private Button submitButton;
	/**
	 * Address passed in by the caller, or null for an empty form; only fillFields reads it.
	 */
	private SOConsigneeInfo inputConsigneeInfo = null;
	/**
	 * Last object built by collectConsigneeInfo, replaced on each valid submit.
	 */
	private SOConsigneeInfo consigneeInfo = null;

	@Override
	protected void onPrepare() {
		this.inputConsigneeInfo = IntentFactory.getShippingAddressInfo(this.getIntent());
	}

	/**
	 * Relies on submitButton being assigned in onInitData. An invalid form keeps the screen open
	 * with its validation toast showing.
	 */
	@Override
	protected void onInitViews() {
		this.submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( isFormValid(OrderConfirmShippingAddressActivity.this) ) {
					Intent intent = new Intent();
					intent.putExtra("__consignee$info$dto__", getConsigneeInfo(OrderConfirmShippingAddressActivity.this));
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		this.titleBarId = R.id.common_mall_shop_layout_shipping_address_titleBar;
		this.setContentView(R.layout.common_mall_shop_layout_shipping_address);
		this.setTitle(R.string.common_mall_consignee_info_title);
		this.suname = (EditText)this.findViewById(R.id.common_mall_shop_layout_shipping_address_suname);
		this.name = (EditText)this.findViewById(R.id.common_mall_shop_layout_shipping_address_name);
		this.city = (EditText)this.findViewById(R.id.common_mall_shop_layout_shipping_address_city);
		this.address = (EditText)this.findViewById(R.id.common_mall_shop_layout_shipping_address_address);
		this.code = (EditText)this.findViewById(R.id.common_mall_shop_layout_shipping_address_code);
		this.email = (EditText)this.findViewById(R.id.common_mall_shop_layout_shipping_address_email);
		this.phone = (EditText)this.findViewById(R.id.common_mall_shop_layout_shipping_address_phone);
		this.appender = (EditText)this.findViewById(R.id.common_mall_shop_layout_shipping_address_appender);
		// Bound before the loader is created, since the loader fills this spinner's options.
		this.countrySpinner = SelectOptions.bindCountrySpinner(this, R.id.common_mall_shop_layout_shipping_address_country);
		this.submitButton = (Button)this.findViewById(R.id.common_mall_shop_layout_shipping_address_sureBtn);
		
		//[start.自动填充邮箱]
		this.email.setText(MallConfig.getProvider(this).getConfig().getEmail());
		
		//[start.异步加载国家列表]
		WidgetUtils.OptionsLoader loader = new WidgetUtils.OptionsLoader(this, countrySpinner) {
			@Override
			protected OptionList createOptions() {
				return SelectOptions.createCountryOptions(OrderConfirmShippingAddressActivity.this);
			}
			@Override
			protected void onOptionsLoaded(OptionList options) {
				// The superclass call fills the spinner first, so the form fill that follows can
				// select the saved country.
				super.onOptionsLoaded(options);
				OrderConfirmShippingAddressActivity.fillForm(OrderConfirmShippingAddressActivity.this);
			}
		};
		loader.execute();
	}

	@Override
	protected DataFromServer requestData(String... arg0) {
		return null;
	}

	@Override
	protected void onDataLoaded(Object result) {

	}
	
	/**
	 * These static helpers delegate to the private methods and are what the anonymous listener and
	 * loader call.
	 */
	static boolean isFormValid ( OrderConfirmShippingAddressActivity activity ) {
		return activity.validateForm();
	}
	
	static SOConsigneeInfo getConsigneeInfo ( OrderConfirmShippingAddressActivity activity ) {
		return activity.collectConsigneeInfo();
	}
	
	static void fillForm ( OrderConfirmShippingAddressActivity activity ) {
		activity.fillFields();
	}
	
	/**
	 * Null text or whitespace-only text counts as empty, so "   " fails validation.
	 */
	private boolean isEmpty ( EditText field ) {
		return field.getText() == null || "".equals(field.getText().toString().trim());
	}
	
	/**
	 * Stops at the first failing check and shows only that toast: the required fields in on-screen
	 * order, then the email format. The appender field is optional. Example: surname filled but
	 * name and city blank shows only the name message.
	 */
	private boolean validateForm ( ) {
		if ( isEmpty(this.suname) ) {
			Toast.makeText(this, R.string.common_mall_consignee_info_address_suname_validate, Toast.LENGTH_LONG).show();
		} else if ( isEmpty(this.name) ) {
			Toast.makeText(this, R.string.common_mall_consignee_info_address_name_validate, Toast.LENGTH_LONG).show();
		} else if ( isEmpty(this.city) ) {
			Toast.makeText(this, R.string.common_mall_consignee_info_address_city_validate, Toast.LENGTH_LONG).show();
		} else if ( isEmpty(this.address) ) {
			Toast.makeText(this, R.string.common_mall_consignee_info_address_addr_validate, Toast.LENGTH_LONG).show();
		} else if ( isEmpty(this.code) ) {
			Toast.makeText(this, R.string.common_mall_consignee_info_address_code_validate, Toast.LENGTH_LONG).show();
		} else if ( isEmpty(this.email) ) {
			Toast.makeText(this, R.string.common_mall_consignee_info_address_mail_validate_isnull, Toast.LENGTH_LONG).show();
		} else if ( isEmpty(this.phone) ) {
			Toast.makeText(this, R.string.common_mall_consignee_info_address_phone_validate, Toast.LENGTH_LONG).show();
		} else if ( !FormEncoder.isValidEmail(this.email.getText().toString()) ) {
			Toast.makeText(this, R.string.common_mall_consignee_info_address_mail_validate_isok, Toast.LENGTH_LONG).show();
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds a fresh object from the current field texts without trimming, so spaces around
	 * entries are kept. The country is the spinner adapter's selected value, and a null value
	 * would make toString throw.
	 */
	private SOConsigneeInfo collectConsigneeInfo ( ) {
		this.consigneeInfo = new SOConsigneeInfo();
		consigneeInfo.setConsignee_surname(this.suname.getText().toString());
		consigneeInfo.setConsignee_name(this.name.getText().toString());
		consigneeInfo.setCountry_of_consignee(((OptionSpinnerAdapter)this.countrySpinner.getAdapter()).getSelectedValue().toString());
		consigneeInfo.setCity_of_consignee(this.city.getText().toString());
		consigneeInfo.setAddr_of_consignee(this.address.getText().toString());
		consigneeInfo.setMail_of_consignee(this.email.getText().toString());
		consigneeInfo.setCode_of_consignee(this.code.getText().toString());
		consigneeInfo.setPhone_of_consignee(this.phone.getText().toString());
		consigneeInfo.setAppender(this.appender.getText().toString());
		return consigneeInfo;
	}
	
	/**
	 * Does nothing without input info, which leaves the configured email in place. Otherwise every
	 * field, email included, is overwritten from the input.
	 */
	private void fillFields ( ) {
		SOConsigneeInfo consigneeInfo = inputConsigneeInfo;
		if ( consigneeInfo != null ) {
			this.suname.setText(consigneeInfo.getConsignee_surname());
			this.name.setText(consigneeInfo.getConsignee_name());
			((OptionSpinnerAdapter)this.countrySpinner.getAdapter())
				.setSelectedValue(consigneeInfo.getCountry_of_consignee());
			this.city.setText(consigneeInfo.getCity_of_consignee());
			this.address.setText(consigneeInfo.getAddr_of_consignee());
			this.email.setText(consigneeInfo.getMail_of_consignee());
			this.code.setText(consigneeInfo.getCode_of_consignee());
			this.phone.setText(consigneeInfo.getPhone_of_consignee());
			this.appender.setText(consigneeInfo.getAppender());
		}
	}
	

}

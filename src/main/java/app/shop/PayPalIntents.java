/*
 * Builds PayPal SDK intents. The service intent and the payment intent carry the same
 * configuration, which is rebuilt on each call from system properties.
 */
package app.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.math.BigDecimal;

/**
 * PayPal SDK的Intent：付款界面使用前须先以paypalServiceIntent启动PayPalService。
 * SDK的环境和client id取自系统属性paypal.environment（缺省为不联网的模拟环境）与paypal.clientId。
 */
public abstract class PayPalIntents
{
	private static PayPalConfiguration configuration()
	{
		// The properties are read on every call, so setting them before an intent is built changes
		// the environment that intent carries.
		return new PayPalConfiguration()
				.environment(System.getProperty("paypal.environment", PayPalConfiguration.ENVIRONMENT_NO_NETWORK))
				.clientId(System.getProperty("paypal.clientId", ""));
	}

	public static Intent paypalServiceIntent(Context context)
	{
		return new Intent(context, PayPalService.class)
				.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, configuration());
	}

	/**
	 * 付款界面（以startActivityForResult打开，结果中带PaymentConfirmation）
	 */
	public static Intent paypalPaymentIntent(Activity activity, String price, String currency, String subject)
	{
		// BigDecimal parses the price text, so it must be a plain decimal such as "12.50"; other
		// text throws NumberFormatException. PAYMENT_INTENT_SALE asks for an immediate payment
		// rather than an authorisation.
		PayPalPayment payment = new PayPalPayment(new BigDecimal(price), currency, subject,
				PayPalPayment.PAYMENT_INTENT_SALE);
		return new Intent(activity, PaymentActivity.class)
				.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, configuration())
				.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
	}
}

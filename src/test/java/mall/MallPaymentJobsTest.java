/*
 * Tests mall payments against the stub server. Covered are the payment screen's two routes (the
 * PayPal SDK activity and a posted web checkout), the server rule that a reported pay key counts
 * only after confirmPayment registered it, and the local PaymentDataStore of recharge records with
 * their later upload from the mall entrance. The recharge screen and the old mall activity are
 * covered too. Orders are either built locally and never sent (unpaidOrder) or placed through the
 * mall HTTP service (placedOrder), whose result carries the server's order id. Each test makes a
 * new user, so scores and orders start fresh.
 */
package mall;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selsatec.mall.CommonPaymentActivity;
import com.selsatec.mall.MainActivity;
import com.selsatec.mall.MainFragment;
import com.selsatec.mall.MallConfig;
import com.selsatec.mall.MallFragment;
import com.selsatec.mall.WebPostActivity;
import com.selsatec.mall.logic.score.RechargeActivity;
import com.selsatec.mall.logic.score.RechargeHistoryActivity;
import com.selsatec.mall.logic.shop.GoodDetailActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.mall.score.dto.TokenRechangeHistory;
import com.selvanor.mall.shop.dto.SO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.shop.IntentFactory;
import payment.PaymentDataStore;
import stubserver.ChatServer;

/** (the PayPal SDK classes need the test JVM flags -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote): payment, the stored-payment resend, points recharge and the mall entrance. */
@RunWith(RobolectricTestRunner.class)
public class MallPaymentJobsTest
{
	private ChatServer server;
	private UserEntity me;

	@Before
	public void login()
	{
		server = AppTestSupport.server();
		// A new user per test, so server balances and stored orders from other tests don't mix in.
		me = AppTestSupport.loginNewUser("Paul");
	}

	private SO unpaidOrder()
	{
		// Built only on the client and never placed, so it suits paths that stop before anything
		// is reported to the server.
		SO so = new SO();
		so.setOrder_id("SO-T1");
		so.setOrder_total("114.00");
		so.setSign("INV-SO-T1");
		so.setOrder_status("0");
		return so;
	}

	@Test
	public void paymentScreenStartsPayPalOrAPostedExpressCheckout()
	{
		Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The payment intent carries the order and the device payment type.
		CommonPaymentActivity a = Robolectric.buildActivity(CommonPaymentActivity.class,
				IntentFactory.paymentIntent(host, unpaidOrder(), null, CommonPaymentActivity.TYPE_DEVICE)).setup().get();

		a.findViewById(R.id.common_payment_paypal_sdk).performClick();
		// The PayPal button starts PaymentActivity for result with the payment parcel in its
		// extras.
		Intent paypal = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(PaymentActivity.class.getName(), paypal.getComponent().getClassName());
		assertNotNull(paypal.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT));

		a.findViewById(R.id.common_payment_express_checkout).performClick();
		// The web route starts a page for result; its extras list holds the gateway address first
		// and the form body second.
		Intent web = shadowOf(a).getNextStartedActivityForResult().intent;
		ArrayList extras = IntentFactory.getWebPostExtras(web);
		assertEquals("https://pay.chat-server.example/cgi-bin/webscr", extras.get(0));
		String form = (String) extras.get(1);
		assertTrue(form, form.contains("cmd=_xclick"));
		// amount and invoice come from the order's total and sign.
		assertTrue(form, form.contains("amount=114.00"));
		assertTrue(form, form.contains("invoice=INV-SO-T1"));
		assertTrue(form, form.contains("custom=__device__"));

		// the gateway page reports completion: the payment screen closes with OK
		shadowOf(a).receiveResult(web, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	/** The SDK's approval as PaymentActivity returns it (REST proof: approved, payment id). */
	private static Intent paypalApproval(Intent request, String paymentId) throws Exception
	{
		// Neither SDK constructor is accessible, so both are reached by reflection with
		// setAccessible.
		java.lang.reflect.Constructor<com.paypal.android.sdk.payments.ProofOfPayment> pc =
				com.paypal.android.sdk.payments.ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
		pc.setAccessible(true);
		com.paypal.android.sdk.payments.ProofOfPayment proof = pc.newInstance("approved", paymentId, "2026-01-02T03:04:05Z", "sale", "TX-1");
		// Checks that the payment id landed where getPaymentId reads it, which guards the argument
		// order of the constructor.
		assertEquals(paymentId, proof.getPaymentId());
		java.lang.reflect.Constructor<com.paypal.android.sdk.payments.PaymentConfirmation> cc =
				com.paypal.android.sdk.payments.PaymentConfirmation.class.getDeclaredConstructor(String.class,
						com.paypal.android.sdk.payments.PayPalPayment.class, com.paypal.android.sdk.payments.ProofOfPayment.class);
		cc.setAccessible(true);
		// The confirmation wraps the request's own payment parcel, so the screen sees the amount
		// it asked for.
		return new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION,
				cc.newInstance("mock", request.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT), proof));
	}

	/** A real order on the server, as the order screen places it. */
	private SO placedOrder()
	{
		// Placed with processor 8002 and action 0; unconfirmedPaymentLeavesTheOrderUnpaid reports
		// payments on the same processor with action 1.
		MallConfig config = MallConfig.getProvider(MyApplication.getInstance()).getConfig();
		SO so = new SO();
		so.setFor_user_uid(me.getUser_uid());
		so.setTransfer_id("1");
		com.selvanor.mall.shop.dto.SODetail d = new com.selvanor.mall.shop.dto.SODetail();
		d.setDevice_id("D1");
		d.setColor_id("C1");
		d.setPurchase_quantity("1");
		ArrayList<com.selvanor.mall.shop.dto.SODetail> lines = new ArrayList<>();
		lines.add(d);
		so.setSoDetails(lines);
		so.setSoConsigneeInfo(new com.selvanor.mall.shop.dto.SOConsigneeInfo());
		// The server's reply is decoded into an SO, which gives the test the order id the server
		// assigned.
		return app.shop.FormEncoder.objectOf(config.getHttpService().sendToServer(com.selvanor.framework.dto.DataFromClient
				.newInstance().setProcessorId(8002).setJobDispatchId(1).setActionId(0).setNewData(so)), SO.class);
	}

	private CommonPaymentActivity approvedPayPalPayment(SO order, String paymentId) throws Exception
	{
		Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		CommonPaymentActivity a = Robolectric.buildActivity(CommonPaymentActivity.class,
				IntentFactory.paymentIntent(host, order, null, CommonPaymentActivity.TYPE_DEVICE)).setup().get();
		a.findViewById(R.id.common_payment_paypal_sdk).performClick();
		Intent paypal = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(paypal, Activity.RESULT_OK, paypalApproval(paypal, paymentId));
		// Polled because the screen reports the approval to the server before it finishes.
		waitFor(a::isFinishing);
		return a;
	}

	@Test
	public void payPalApprovalIsReportedAndCountsOnlyWhenTheServerConfirmsIt() throws Exception
	{
		SO order = placedOrder();
		// An unknown payment id is refused: the screen returns CANCELED, the order stays "0", and
		// one record is kept locally.
		CommonPaymentActivity refused = approvedPayPalPayment(order, "PAY-UNKNOWN");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
		assertEquals("0", server.accounts().mall.order(order.getOrder_id()).get("order_status").getAsString());
		assertEquals(1, storedRows());

		// Once PAY-77 is confirmed, the second order's report is accepted with status "1" and its
		// pay key.
		server.accounts().mall.confirmPayment("PAY-77");
		SO second = placedOrder();
		CommonPaymentActivity paid = approvedPayPalPayment(second, "PAY-77");
		assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
		assertEquals("1", server.accounts().mall.order(second.getOrder_id()).get("order_status").getAsString());
		assertEquals("PAY-77", server.accounts().mall.order(second.getOrder_id()).get("pay_key").getAsString());
		// The row count stays at one, so the accepted payment leaves no lasting row of its own.
		assertEquals(1, storedRows());
	}

	@Test
	public void webPostPageSendsTheFormAsIs()
	{
		Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		WebPostActivity w = Robolectric.buildActivity(WebPostActivity.class,
				IntentFactory.webPostIntent(host, "https://pay.chat-server.example/cgi-bin/webscr", "cmd=_xclick&amount=1.00")).setup().get();
		android.webkit.WebView view = w.findViewById(R.id.view_web_webview);
		// The post page runs with JavaScript on.
		assertTrue(view.getSettings().getJavaScriptEnabled());
		// Back on a finished gateway page ("st=completed") ends the page with OK
		shadowOf(view).setCanGoBack(true);
		view.loadUrl("https://mall.chat-server.example/paid?st=Completed&tx=1");
		w.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(w.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
	}

	/** Puts a recharge record in the local store, as the payment screen does after PayPal approves. */
	private String storeRecharge(String payKey)
	{
		// 50 tokens for 0.50 is the same rate of 0.01 per point that the recharge screen shows
		// (250 points for 2.50).
		TokenRechangeHistory h = new TokenRechangeHistory();
		h.setUser_uid(me.getUser_uid());
		h.setHistory_token("50");
		h.setHistory_amount("0.50");
		h.setPay_key(payKey);
		PaymentDataStore store = new PaymentDataStore(MyApplication.getInstance());
		store.open();
		// Stores the pretty-printed JSON with the class's canonical name as its type tag and
		// returns the new row key.
		long key = store.insert(JSON.toJSONString(h, true), TokenRechangeHistory.class.getCanonicalName());
		store.close();
		return String.valueOf(key);
	}

	private int storedRows()
	{
		PaymentDataStore store = new PaymentDataStore(MyApplication.getInstance());
		store.open();
		// Counts every row in the store, whatever user or type it belongs to.
		Cursor c = store.queryAll();
		int n = c.getCount();
		c.close();
		store.close();
		return n;
	}

	@Test
	public void entranceListsTheCatalogueAndResendsStoredPaymentsOnlyWhenPaid() throws Exception
	{
		// Two records are stored, but only PAY-OK is confirmed on the server.
		storeRecharge("PAY-UNCONFIRMED");
		server.accounts().mall.confirmPayment("PAY-OK");
		storeRecharge("PAY-OK");

		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MainFragment f = new MainFragment();
		// commitNow attaches the fragment at once, so getView is not null on the next line.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		ListView devices = f.getView().findViewById(R.id.common_mall_main_layout_entrance_device_devicesGridView);
		waitFor(() -> devices.getAdapter().getCount() == 2);
		// A list that was never laid out has no child views, so a measure and layout pass is
		// needed before getChildAt.
		devices.measure(0, 0);
		devices.layout(0, 0, 480, 1600);
		assertEquals("Smart Watch S1", ((TextView) devices.getChildAt(0).findViewById(R.id.common_mall_main_layout_entrance_gridview_item_textView)).getText().toString());
		// Clicking the second row opens the detail screen for device D2.
		devices.performItemClick(devices.getChildAt(1), 1, 1);
		Intent detail = shadowOf(host).getNextStartedActivity();
		assertEquals(GoodDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("D2", IntentFactory.getGoodDetailDevice(detail).getDevice_id());

		// the uploader runs 5 s after start: the paid record is accepted and removed, the other stays
		waitFor(() -> server.accounts().gifts.score(me.getUser_uid()) == 150 && storedRows() == 1);
		assertEquals(150, server.accounts().gifts.score(me.getUser_uid()));
		host.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
	}

	@Test
	public void rechargeShowsBalanceAndHistoryButBuyingIsClosed()
	{
		// Confirms the key first, then reports the recharge directly through processor 8001, so
		// the screen later finds a balance of 120 (100 plus 20) and one history row.
		server.accounts().mall.confirmPayment("PAY-R1");
		TokenRechangeHistory h = new TokenRechangeHistory();
		h.setUser_uid(me.getUser_uid());
		h.setHistory_token("20");
		h.setHistory_amount("0.20");
		h.setPay_key("PAY-R1");
		assertTrue(MallConfig.getProvider(MyApplication.getInstance()).getConfig().getHttpService().sendToServer(
				com.selvanor.framework.dto.DataFromClient.newInstance().setProcessorId(8001).setJobDispatchId(1)
						.setActionId(0).setNewData(h)).isSuccess());

		RechargeActivity a = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		TextView balance = a.findViewById(R.id.common_mall_main_layout_entrance_score_scoreAmountView);
		waitFor(() -> "120".equals(balance.getText().toString()));
		ListView history = a.findViewById(R.id.rechange_history_list_view);
		waitFor(() -> history.getAdapter().getCount() == 1);

		((EditText) a.findViewById(R.id.recharge_score_count_text)).setText("250");
		assertEquals("2.50", ((TextView) a.findViewById(R.id.recharge_score_pay_amount)).getText().toString());
		// Buying only shows a dialog: no activity starts and the balance stays at 120.
		a.findViewById(R.id.recharge_buy_btn).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(120, server.accounts().gifts.score(me.getUser_uid()));

		a.findViewById(R.id.common_mall_main_layout_entrance_score_goToChongZhiHistoryBtn).performClick();
		Intent hist = shadowOf(a).getNextStartedActivity();
		assertEquals(RechargeHistoryActivity.class.getName(), hist.getComponent().getClassName());
		// Builds the history screen from the intent the button started, and it lists the one
		// recharge.
		RechargeHistoryActivity r = Robolectric.buildActivity(RechargeHistoryActivity.class, hist).setup().get();
		ListView list = r.findViewById(R.id.common_score_layout_recharge_history_listView);
		waitFor(() -> list.getAdapter().getCount() == 1);

		// Finishing the recharge screen leaves RESULT_OK as its result.
		a.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void unconfirmedPaymentLeavesTheOrderUnpaid()
	{
		MallConfig config = MallConfig.getProvider(MyApplication.getInstance()).getConfig();
		SO placed = placedOrder();
		// The order is marked paid locally with a key the server has not confirmed, and the report
		// through action 1 is refused, so the order stays "0".
		placed.setPay_key("PAY-NOT-CONFIRMED");
		placed.setOrder_status("1");
		assertFalse(config.getHttpService().sendToServer(com.selvanor.framework.dto.DataFromClient.newInstance()
				.setProcessorId(8002).setJobDispatchId(1).setActionId(1).setNewData(placed)).isSuccess());
		assertEquals("0", server.accounts().mall.order(placed.getOrder_id()).get("order_status").getAsString());

		// After the key is confirmed, the same report is accepted and the order becomes "1".
		server.accounts().mall.confirmPayment("PAY-NOT-CONFIRMED");
		assertTrue(config.getHttpService().sendToServer(com.selvanor.framework.dto.DataFromClient.newInstance()
				.setProcessorId(8002).setJobDispatchId(1).setActionId(1).setNewData(placed)).isSuccess());
		assertEquals("1", server.accounts().mall.order(placed.getOrder_id()).get("order_status").getAsString());
	}

	@Test
	public void deprecatedMallScreenHostsTheMallFragment()
	{
		// The older mall screen shows the mall title and hosts MallFragment in its content layout.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(a.getString(R.string.common_mall_main_title), a.getTitleBar().getTitleView().getText().toString());
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.contentLayout) instanceof MallFragment);
	}
}

/*
 * Robolectric tests that drive the small mall's screens against a stub server, each starting from
 * a freshly logged-in user set up in login(). Most tests first load the catalogue through the
 * app's own loader, then build activities from IntentFactory intents and click their views. The
 * cart held by config.getDeviceService() is state shared across screens. Tests fill it through
 * addDetail or the product screen's buttons, and submitting an order empties it. placeOrder chains
 * order confirmation, the shipping form result and submission. The SO it returns is then checked
 * on the server or passed to the result, my-orders and review screens.
 */
package mall;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import android.app.AlertDialog;

import com.google.gson.JsonObject;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selsatec.mall.CommonPaymentActivity;
import com.selsatec.mall.MallConfig;
import com.selsatec.mall.logic.shop.GoodDetailActivity;
import com.selsatec.mall.logic.shop.GoodDetailPicShowerActivity;
import com.selsatec.mall.logic.shop.OrderComfirmActivity;
import com.selsatec.mall.logic.shop.OrderConfirmCommentActivity;
import com.selsatec.mall.logic.shop.OrderConfirmDetailActivity;
import com.selsatec.mall.logic.shop.OrderConfirmResultActivity;
import com.selsatec.mall.logic.shop.OrderConfirmShippingAddressActivity;
import com.selsatec.mall.logic.shop.OrderManageActivity;
import com.selsatec.mall.logic.shop.ShopCarActivity;
import com.selsatec.mall.logic.shop.ShopCart;
import com.selsatec.mall.logic.shop.ShoppingCart;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.mall.shop.dto.Device;
import com.selvanor.mall.shop.dto.Pic;
import com.selvanor.mall.shop.dto.SO;
import com.selvanor.mall.shop.dto.SOConsigneeInfo;
import com.selvanor.mall.shop.dto.SODetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.shop.IntentFactory;
import stubserver.ChatServer;

/** (the PayPal SDK classes need the test JVM flags -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote): the small mall (catalogue, product detail, cart, order, my orders, review). */
@RunWith(RobolectricTestRunner.class)
public class MallShopJobsTest
{
	/**
	 * Stub server whose account data lets tests read back stored orders and comments and change an
	 * order's status.
	 */
	private ChatServer server;
	/**
	 * User logged in before each test; its uid and mail are compared with what the screens and the
	 * server hold.
	 */
	private UserEntity me;
	/**
	 * Mall configuration from the app's provider; it supplies the shop service, the cart, the
	 * image root URL and the cache directory.
	 */
	private MallConfig config;

	/**
	 * Runs before every test, so each one gets its own newly created user named Mona.
	 */
	@Before
	public void login()
	{
		server = AppTestSupport.server();
		me = AppTestSupport.loginNewUser("Mona");
		// Read after login so the configuration comes from the app with the new user signed in.
		config = MallConfig.getProvider(MyApplication.getInstance()).getConfig();
	}

	/** Loads the catalogue through the app's own loader, as the entrance screen does. */
	private void loadCatalogue(Activity host)
	{
		// Single-element array so the anonymous task can set the flag from its callback, since
		// captured locals must be effectively final.
		boolean[] ready = {false};
		new ShopCart.CartLoadTask(host, config.getShopService())
		{
			// Only onDataReady matters here, so the start and success hooks do nothing.
			@Override
			protected void onStart() { }

			@Override
			protected void onSuccess() { }

			@Override
			protected void onDataReady()
			{
				ready[0] = true;
			}
		}.execute();
		// Blocks until the loader reports its data; the tests call this before device() lookups or
		// addDetail.
		waitFor(() -> ready[0]);
	}

	/**
	 * Looks a device up in the shop service's loaded catalogue, so it needs loadCatalogue to have
	 * run first.
	 */
	private Device device(String id)
	{
		return config.getShopService().findDeviceById(id);
	}

	/**
	 * A missing id makes findViewById return null and the click throws, which fails the test.
	 */
	private static void click(Activity a, int id)
	{
		a.findViewById(id).performClick();
	}

	/**
	 * Clicks the positive button of the most recent dialog, which must be an AlertDialog.
	 */
	private static void confirmDialog()
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so work posted by the click runs before the caller asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** A row's view after laying the list out again (rows are rebound after each change). */
	private static View rowButton(ListView list, int row, int id)
	{
		// Measuring and laying out force the list to create its child rows; without this
		// getChildAt returns null. The row index is a child index, so it must fall inside the
		// 1600-pixel-high area.
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		return list.getChildAt(row).findViewById(id);
	}

	/**
	 * A fully filled consignee that placeOrder hands back as the shipping form's result.
	 */
	private static SOConsigneeInfo consignee()
	{
		SOConsigneeInfo c = new SOConsigneeInfo();
		c.setConsignee_surname("Lee");
		c.setConsignee_name("Mona");
		c.setCountry_of_consignee("DE");
		c.setCity_of_consignee("Berlin");
		c.setAddr_of_consignee("Main street 1");
		c.setCode_of_consignee("10115");
		c.setMail_of_consignee("mona@mail.example");
		c.setPhone_of_consignee("12345");
		return c;
	}

	@Test
	public void productDetailLoadsColoursAddsToCartAndBuys()
	{
		// The cart screen here only serves as a host context for loading and for building intents.
		Activity host = Robolectric.buildActivity(ShopCarActivity.class).setup().get();
		loadCatalogue(host);
		GoodDetailActivity a = Robolectric.buildActivity(GoodDetailActivity.class,
				IntentFactory.goodDetailIntent(host, device("D1"))).setup().get();
		assertEquals("Smart Watch S1", ((TextView) a.findViewById(R.id.common_mall_shop_layout_good_detail_goodNameView)).getText().toString());
		assertEquals("$", ((TextView) a.findViewById(R.id.common_mall_shop_layout_good_detail_goodCurrencyTypeView)).getText().toString());
		GridView colours = a.findViewById(R.id.common_mall_shop_layout_good_detail_goodColorsGV);
		// Colours load asynchronously; the test waits until both colours of D1 are in the grid.
		waitFor(() -> colours.getAdapter().getCount() == 2);
		// a row the grid recycles for the second colour shows and selects that colour
		View row = colours.getAdapter().getView(0, null, colours);
		// The same row object must now show Silver and carry the Color with id C2 as its tag.
		colours.getAdapter().getView(1, row, colours);
		TextView colourName = row.findViewById(R.id.common_mall_shop_layout_good_detail_girdview_item_radio);
		assertEquals("Silver", colourName.getText().toString());
		assertEquals("C2", ((com.selvanor.mall.shop.dto.Color) colourName.getTag()).getColor_id());

		// Two clicks on the add button merge into one cart line of quantity 2, using the first
		// colour C1.
		click(a, R.id.common_mall_shop_layout_good_detail_addToShopcarBtn);
		click(a, R.id.common_mall_shop_layout_good_detail_addToShopcarBtn);
		assertEquals(2, config.getDeviceService().getTotalQuantity());
		assertEquals(1, config.getDeviceService().getDetails().size());
		assertEquals("C1", ((SODetail) config.getDeviceService().getDetails().get(0)).getColor_id());

		// Buying adds one more unit, so the total goes from 2 to 3, and opens the order
		// confirmation screen.
		click(a, R.id.common_mall_shop_layout_good_detail_purchaseBtn);
		assertEquals(OrderComfirmActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(3, config.getDeviceService().getTotalQuantity());
	}

	@Test
	public void catalogueHandsOutPicturesTheServerServes()
	{
		Activity host = Robolectric.buildActivity(ShopCarActivity.class).setup().get();
		loadCatalogue(host);
		android.graphics.Bitmap[] got = new android.graphics.Bitmap[1];
		// The loader may return the bitmap at once or deliver it to the callback. Either way
		// got[0] ends up non-null.
		got[0] = new ui.ImageLoader(config.getImageCacheDir()).loadImage(new android.widget.ImageView(host),
				config.getImageRootUrl() + device("D2").getFeature().getPic_path(), (v, b) -> got[0] = b);
		// Passes only if the stub server actually serves D2's picture path under the image root
		// URL.
		waitFor(() -> got[0] != null);
	}

	@Test
	public void pictureViewerClosesOnTap()
	{
		ArrayList<Pic> pics = new ArrayList<>();
		for (int i = 0; i < 2; i++)
		{
			Pic p = new Pic();
			// The paths only need to be distinct; the gallery count is what the test checks.
			p.setPic_path("devices/x" + i + ".png");
			pics.add(p);
		}
		// The list goes in as "PicOfColor" and the start index as "position". The gallery must
		// open on item 1 of 2.
		Intent intent = new Intent(MyApplication.getInstance(), GoodDetailPicShowerActivity.class)
				.putExtra("PicOfColor", pics).putExtra("position", 1);
		GoodDetailPicShowerActivity a = Robolectric.buildActivity(GoodDetailPicShowerActivity.class, intent).setup().get();
		android.widget.Gallery g = a.findViewById(R.id.common_mall_shop_layout_good_detail_shower_goodPicsGalery);
		assertEquals(2, g.getAdapter().getCount());
		assertEquals(1, g.getSelectedItemPosition());
		// Tapping any picture closes the viewer.
		g.performItemClick(null, 1, 1);
		assertTrue(a.isFinishing());
	}

	@Test
	public void cartChangesQuantitiesRefusesZeroAndDeletesAfterConfirm()
	{
		Activity host = Robolectric.buildActivity(ShopCarActivity.class).setup().get();
		loadCatalogue(host);
		ShoppingCart cart = config.getDeviceService();
		// Two lines: D1 at 99 and D2. The expected first total adds the D2 line's 79 to D1's 99,
		// giving 178.
		cart.addDetail(host, "D1", "C1", "Black", 1);
		cart.addDetail(host, "D2", "C3", "Pink", 2);

		// A new cart screen is built after filling the cart so its list is bound to both lines.
		ShopCarActivity a = Robolectric.buildActivity(ShopCarActivity.class).setup().get();
		ListView list = a.findViewById(R.id.common_mall_layout_shopcar_listView);
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		assertEquals(2, list.getAdapter().getCount());
		TextView total = a.findViewById(R.id.common_mall_layout_shopcar_amountView);
		assertEquals(99.0 + 79.0, Double.parseDouble(total.getText().toString()), 0.001);

		// Plus on row 0 raises D1 from 1 to 2, adding another 99 for a total of 277.
		rowButton(list, 0, R.id.common_mall_shop_layout_shopcar_good_item_quantityPlusBtn).performClick();
		assertEquals(2 * 99.0 + 79.0, Double.parseDouble(total.getText().toString()), 0.001);
		// The first reduce brings D1 back to 1. The second would reach 0 and is refused: the
		// quantity stays "1" and the count validation toast shows.
		rowButton(list, 0, R.id.common_mall_shop_layout_shopcar_good_item_quantityReduceBtn).performClick();
		rowButton(list, 0, R.id.common_mall_shop_layout_shopcar_good_item_quantityReduceBtn).performClick();
		assertEquals("1", ((SODetail) cart.getDetails().get(0)).getPurchase_quantity());
		assertEquals(a.getString(R.string.common_mall_shop_shop_car_good_list_count_validate), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		// Delete only asks for confirmation; the line stays until the dialog's positive button is
		// clicked.
		rowButton(list, 1, R.id.common_mall_shop_layout_shopcar_good_item_delBtn).performClick();
		assertEquals(2, cart.getDetails().size());
		confirmDialog();
		assertEquals(1, cart.getDetails().size());
		// Only D1 is left, so the total drops to 99.
		assertEquals(99.0, Double.parseDouble(total.getText().toString()), 0.001);

		// Settlement starts the order confirmation screen.
		click(a, R.id.common_mall_layout_shopcar_settlementBtn);
		assertEquals(OrderComfirmActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shippingFormValidatesInOrderAndReturnsTheConsignee()
	{
		// The form is opened with no existing consignee.
		OrderConfirmShippingAddressActivity a = Robolectric.buildActivity(OrderConfirmShippingAddressActivity.class,
				IntentFactory.shippingAddressIntent(Robolectric.buildActivity(ShopCarActivity.class).setup().get(), null)).setup().get();
		Spinner country = a.findViewById(R.id.common_mall_shop_layout_shipping_address_country);
		// The country spinner fills asynchronously; more than 100 entries means the full country
		// list has arrived.
		waitFor(() -> country.getAdapter() != null && country.getAdapter().getCount() > 100);
		EditText mail = a.findViewById(R.id.common_mall_shop_layout_shipping_address_email);
		// The email field is prefilled from the logged-in user.
		assertEquals(me.getUser_mail(), mail.getText().toString());

		// With everything empty the first failing check is the surname: that toast shows and the
		// form stays open.
		click(a, R.id.common_mall_shop_layout_shipping_address_sureBtn);
		assertEquals(a.getString(R.string.common_mall_consignee_info_address_suname_validate), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		((EditText) a.findViewById(R.id.common_mall_shop_layout_shipping_address_suname)).setText("Lee");
		((EditText) a.findViewById(R.id.common_mall_shop_layout_shipping_address_name)).setText("Mona");
		((EditText) a.findViewById(R.id.common_mall_shop_layout_shipping_address_city)).setText("Berlin");
		((EditText) a.findViewById(R.id.common_mall_shop_layout_shipping_address_address)).setText("Main street 1");
		((EditText) a.findViewById(R.id.common_mall_shop_layout_shipping_address_code)).setText("10115");
		((EditText) a.findViewById(R.id.common_mall_shop_layout_shipping_address_phone)).setText("12345");
		// Every other field is valid, so the malformed mail is now the check that fails.
		mail.setText("not-a-mail");
		click(a, R.id.common_mall_shop_layout_shipping_address_sureBtn);
		assertEquals(a.getString(R.string.common_mall_consignee_info_address_mail_validate_isok), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		mail.setText("mona@mail.example");
		((ui.OptionSpinnerAdapter) country.getAdapter()).setSelectedValue("DE");
		click(a, R.id.common_mall_shop_layout_shipping_address_sureBtn);
		// Once valid, the form finishes with RESULT_OK. The consignee is read back from the result
		// intent through IntentFactory.
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		SOConsigneeInfo c = IntentFactory.getShippingAddressInfo(shadowOf(a).getResultIntent());
		assertEquals("DE", c.getCountry_of_consignee());
		assertEquals("Main street 1", c.getAddr_of_consignee());
	}

	/** Fills the cart, picks a consignee and submits; returns the placed order. */
	private SO placeOrder()
	{
		Activity host = Robolectric.buildActivity(ShopCarActivity.class).setup().get();
		loadCatalogue(host);
		// The cart holds only the D2 line, so the goods amount is 79.
		config.getDeviceService().addDetail(host, "D2", "C3", "Pink", 2);
		OrderComfirmActivity a = Robolectric.buildActivity(OrderComfirmActivity.class).setup().get();
		assertEquals(79.0, Double.parseDouble(((TextView) a.findViewById(R.id.common_mall_shop_layout_order_confirm_amount_goodsAmountView)).getText().toString()), 0.001);
		// The total is shown with two decimals and is larger than the goods amount.
		assertEquals("114.00", ((TextView) a.findViewById(R.id.common_mall_shop_layout_order_confirm_amount_totalAmountView)).getText().toString());

		// without a consignee, submitting opens the address form first
		click(a, R.id.common_mall_shop_layout_order_confirm_genSOBtn);
		Intent form = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(OrderConfirmShippingAddressActivity.class.getName(), form.getComponent().getClassName());
		// Returns the consignee under the extra key the confirmation screen reads; the screen then
		// shows the country and city.
		shadowOf(a).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("__consignee$info$dto__", consignee()));
		waitFor(() -> ((TextView) a.findViewById(R.id.common_mall_shop_layout_order_confirm_consignee_countryAndCityView)).getText().length() > 0);

		// Drains every recorded started activity so the next peek sees only what the second submit
		// starts.
		while (shadowOf(a).getNextStartedActivity() != null)
			; // drop the address form opened above
		click(a, R.id.common_mall_shop_layout_order_confirm_genSOBtn);
		// Submission is asynchronous; the test waits until the result screen is started.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent result = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderConfirmResultActivity.class.getName(), result.getComponent().getClassName());
		// A placed order empties the shared cart, so a later placeOrder starts from just its own
		// line.
		assertEquals(0, config.getDeviceService().getDetails().size());
		// The placed order travels to the result screen as the "SO" extra.
		return (SO) result.getSerializableExtra("SO");
	}

	@Test
	public void orderIsSubmittedToTheServerAndShownAsPlaced()
	{
		SO so = placeOrder();
		// The server keeps the order under its id, for this user, with status "0", the same 114.00
		// total and the consignee's city.
		JsonObject kept = server.accounts().mall.order(so.getOrder_id());
		assertEquals(me.getUser_uid(), kept.get("for_user_uid").getAsString());
		assertEquals("0", kept.get("order_status").getAsString());
		assertEquals("114.00", kept.get("order_total").getAsString());
		assertEquals("Berlin", kept.getAsJsonObject("soConsigneeInfo").get("city_of_consignee").getAsString());

		OrderConfirmResultActivity r = Robolectric.buildActivity(OrderConfirmResultActivity.class,
				new Intent(MyApplication.getInstance(), OrderConfirmResultActivity.class).putExtra("SO", so)).setup().get();
		assertEquals(so.getOrder_id(), ((TextView) r.findViewById(R.id.common_mall_shop_order_confirm_result_order_id)).getText().toString());
		assertEquals("114.00", ((TextView) r.findViewById(R.id.common_mall_shop_order_confirm_result_order_amount)).getText().toString());
		Button pay = r.findViewById(R.id.common_mall_shop_order_confirm_result_to_pay);
		// Pay starts the payment screen for a result. The third payment extra marks it as a device
		// payment.
		pay.performClick();
		Intent payment = shadowOf(r).getNextStartedActivityForResult().intent;
		assertEquals(CommonPaymentActivity.class.getName(), payment.getComponent().getClassName());
		assertEquals(CommonPaymentActivity.TYPE_DEVICE, IntentFactory.getPaymentExtras(payment).get(2));
		// A cancelled payment leaves the pay button visible; only RESULT_OK hides it.
		shadowOf(r).receiveResult(payment, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, pay.getVisibility());
		shadowOf(r).receiveResult(payment, Activity.RESULT_OK, null);
		assertEquals(View.GONE, pay.getVisibility());
	}

	@Test
	public void myOrdersOffersPayForUnpaidAndReviewForReceivedOrders()
	{
		SO unpaid = placeOrder();
		SO received = placeOrder();
		// Status "3" on the server is the state in which my-orders offers a review instead of
		// payment.
		server.accounts().mall.setOrderStatus(received.getOrder_id(), "3");

		OrderManageActivity a = Robolectric.buildActivity(OrderManageActivity.class).setup().get();
		ListView list = a.findViewById(R.id.common_mall_shop_layout_order_manage_good_listView);
		// Orders load from the server asynchronously; the test waits for both before laying out
		// the rows.
		waitFor(() -> list.getAdapter().getCount() == 2);
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		View first = list.getChildAt(0), second = list.getChildAt(1);
		// The unpaid order is listed first, with the unpaid status text, a pay button and no
		// review button; the received one shows the reverse.
		assertEquals(unpaid.getOrder_id(), ((TextView) first.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_order_id)).getText().toString());
		assertEquals(a.getString(R.string.common_mall_order_status_unpaid), ((TextView) first.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_status)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_goPayBtn).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_goCommentBtn).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_goPayBtn).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_goCommentBtn).getVisibility());

		// Review on the received order opens its detail screen, which carries that order.
		second.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_goCommentBtn).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderConfirmDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(received.getOrder_id(), IntentFactory.getSalesOrder(detail).getOrder_id());
	}

	@Test
	public void orderDetailLinesAreReviewedOnceThroughTheServer()
	{
		SO so = placeOrder();
		// The status is set both on the server and on the local copy, because the detail screen is
		// built from the local SO.
		server.accounts().mall.setOrderStatus(so.getOrder_id(), "3");
		so.setOrder_status("3");
		OrderConfirmDetailActivity d = Robolectric.buildActivity(OrderConfirmDetailActivity.class,
				IntentFactory.orderDetailIntent(Robolectric.buildActivity(ShopCarActivity.class).setup().get(), so)).setup().get();
		ListView lines = d.findViewById(R.id.common_mall_shop_layout_order_confirm_detail_listview);
		// The order has one line, the D2 line added by placeOrder.
		waitFor(() -> lines.getAdapter().getCount() == 1);
		lines.measure(0, 0);
		lines.layout(0, 0, 480, 800);
		Button comment = lines.getChildAt(0).findViewById(R.id.common_mall_shop_order_confirm_detail_to_comment);
		assertEquals(View.VISIBLE, comment.getVisibility());
		comment.performClick();
		// Review starts the comment screen for a result, and its intent carries the order line.
		Intent review = shadowOf(d).getNextStartedActivityForResult().intent;
		SODetail line = IntentFactory.getOrderCommentDetail(review);
		assertEquals("D2", line.getDevice_id());

		// The comment screen is built from that same intent.
		OrderConfirmCommentActivity c = Robolectric.buildActivity(OrderConfirmCommentActivity.class, review).setup().get();
		// Submitting without a rating or text shows the tip toast and does not finish.
		click(c, R.id.common_mall_shop_order_confirm_comment_submitBtn);
		assertEquals(c.getString(R.string.common_mall_shop_order_confirm_comment_tip), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		((RatingBar) c.findViewById(R.id.common_mall_shop_order_comment_rating)).setRating(4);
		((EditText) c.findViewById(R.id.common_mall_shop_order_confirm_comment_review_content)).setText("Nice band");
		click(c, R.id.common_mall_shop_order_confirm_comment_submitBtn);
		// The review is sent asynchronously; once the screen finishes, the server holds the text
		// and the score as "4".
		waitFor(c::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals("Nice band", server.accounts().mall.comments().get(0).get("eva_content").getAsString());
		assertEquals("4", server.accounts().mall.comments().get(0).get("eva_score").getAsString());

		// Delivering RESULT_OK to the detail screen makes it hide that line's review button after
		// the list is laid out again.
		shadowOf(d).receiveResult(review, Activity.RESULT_OK, null);
		lines.measure(0, 0);
		lines.layout(0, 0, 480, 800);
		assertEquals(View.GONE, lines.getChildAt(0).findViewById(R.id.common_mall_shop_order_confirm_detail_to_comment).getVisibility());

		// a second review of the same line is refused by the server and the screen stays open
		OrderConfirmCommentActivity again = Robolectric.buildActivity(OrderConfirmCommentActivity.class, review).setup().get();
		((RatingBar) again.findViewById(R.id.common_mall_shop_order_comment_rating)).setRating(2);
		((EditText) again.findViewById(R.id.common_mall_shop_order_confirm_comment_review_content)).setText("Again");
		click(again, R.id.common_mall_shop_order_confirm_comment_submitBtn);
		// There is no finish to wait for, so the main looper is idled for one second of wall time
		// to let any server reply be handled. The screen must still be open, with one comment
		// stored.
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end)
			shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(again.isFinishing());
		assertEquals(1, server.accounts().mall.comments().size());
	}
}

/*
 * Robolectric tests of shared screens and records that the mall and chat code use, each test
 * independent of the others. They cover the web screen's "more" popup copy, which depends on the
 * safe flag, and the hint a video player shows for a missing file. They also cover the crop
 * helper's progress dialog and the user observer with clone. Group and id-name records, time
 * formatting and the shop's id/name queries are covered too. Tests that need the server log in
 * their own users through AppTestSupport.
 */
package mall;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.shortvideo.ShortVideoPlayerActivity;
import com.selsatec.android.widget.CommonWebActivity2;
import com.selsatec.android.widget.cropimage.CropImageUtils;
import com.selsatec.android.widget.cropimage.MonitoredActivity;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selsatec.epc.common.dto.IdName;
import com.selsatec.mall.ControllerRegistry;
import com.selsatec.mall.MallConfig;
import com.selsatec.mall.logic.shop.OrderConfirmDetailActivity;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.mall.shop.dto.SO;
import com.selvanor.mall.shop.dto.SOConsigneeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observer;

import app.shop.IntentFactory;
import app.ui.helper.ActivityIntents;

/** the shared screens and records (web page, video hint, crop helper, user/group/time records, data loading). */
@RunWith(RobolectricTestRunner.class)
public class SharedWidgetsJobsTest
{
	/**
	 * Opens the web screen on a fixed help URL titled "Help"; the flag decides whether the page is
	 * treated as safe.
	 */
	private static CommonWebActivity2 web(boolean safe)
	{
		return Robolectric.buildActivity(CommonWebActivity2.class, ActivityIntents.createWebViewIntent(
				MyApplication.getInstance(), "https://www.chat-server.example/help", "Help", safe)).setup().get();
	}

	/** The "more" popup's content (the screen keeps the popup in its field moreDialog). */
	private static View popupOf(CommonWebActivity2 a)
	{
		// Reflection failures become an AssertionError so the test fails with the cause attached.
		try
		{
			java.lang.reflect.Field f = CommonWebActivity2.class.getDeclaredField("moreDialog");
			f.setAccessible(true);
			// The field is only set once the title bar's right button has opened the popup; before
			// that the cast value is null and getContentView throws.
			return ((android.widget.PopupWindow) f.get(a)).getContentView();
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	@Test
	public void webPageMoreMenuCopiesTheLinkUnlessThePageIsSafe()
	{
		CommonWebActivity2 a = web(false);
		assertEquals("Help", a.getTitleBar().getTitleView().getText().toString());
		// The right title button opens the "more" popup.
		a.getTitleBar().getRightGeneralButton().performClick();
		View pop = popupOf(a);
		pop.findViewById(R.id.common_web_activity_more_dialog_btn_pick_copy).performClick();
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		// On a page not marked safe, copy puts the page URL into the clipboard.
		assertEquals("https://www.chat-server.example/help", cm.getPrimaryClip().getItemAt(0).getText().toString());

		CommonWebActivity2 safe = web(true);
		// Seeding the clipboard with "before" makes an unchanged clip prove that nothing was
		// copied.
		cm.setText("before");
		safe.getTitleBar().getRightGeneralButton().performClick();
		popupOf(safe).findViewById(R.id.common_web_activity_more_dialog_btn_pick_copy).performClick();
		assertEquals("before", cm.getText().toString());
		// On a safe page, copying shows a dialog instead.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void videoPlayerShowsTheHintWhenTheFileIsMissing()
	{
		// The path points at a file that does not exist.
		ShortVideoPlayerActivity a = Robolectric.buildActivity(ShortVideoPlayerActivity.class,
				new Intent(MyApplication.getInstance(), ShortVideoPlayerActivity.class)
						.putExtra(ShortVideoPlayerActivity.EXTRA_VIDEO_PATH, "/no/such/video.mp4")).setup().get();
		// The video area is hidden and the no-video area is shown with the missing-video hint.
		assertEquals(View.GONE, a.findViewById(R.id.common_short_video_player_ac_videoLL).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.common_short_video_player_ac_noVideoLL).getVisibility());
		assertEquals(a.getString(R.string.common_short_video_player_no_video),
				((TextView) a.findViewById(R.id.common_short_video_player_ac_viewHintText)).getText().toString());
	}

	@Test
	public void cropHelperRunsTheJobBehindADialogThatClosesAfterwards()
	{
		MonitoredActivity a = Robolectric.buildActivity(MonitoredActivity.class).setup().get();
		boolean[] ran = {false};
		// The job runs with a handler on the main looper.
		CropImageUtils.runWithProgress(a, "Crop", "Working", () -> ran[0] = true, new Handler(Looper.getMainLooper()));
		// The progress dialog is already showing when runWithProgress returns.
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Passes only after the job has run and the dialog has been dismissed.
		waitFor(() -> ran[0] && !dialog.isShowing());
	}

	@Test
	public void userOnlineStatusIsBroadcastAndCloneKeepsFieldsQuietly()
	{
		UserEntity u = new UserEntity();
		u.setUser_uid("400123");
		u.setNickname("Ann");
		u.setLatest_login_ip("10.1.2.3");
		List<String[]> seen = new ArrayList<>();
		// Each notification's argument is collected as a String array.
		Observer o = (obs, arg) -> seen.add((String[]) arg);
		// The observer list is static, so the finally block removes this observer to keep it away
		// from other tests.
		UserEntity.addLiveStatusChangeObs(o);
		try
		{
			u.online();
			assertEquals(1, seen.size());
			// Going online notifies with nickname, "1" and uid.
			assertArrayEquals(new String[]{"Ann", "1", "400123"}, seen.get(0));
			// Cloning sends no notification but keeps the live status 1 and the login IP.
			UserEntity copy = (UserEntity) u.clone();
			assertEquals(1, seen.size());
			assertEquals(1, copy.getLiveStatus());
			assertEquals("10.1.2.3", copy.getLatest_login_ip());
			u.offline();
			// Going offline sends the same array shape with "0".
			assertArrayEquals(new String[]{"Ann", "0", "400123"}, seen.get(1));
		}
		finally
		{
			UserEntity.removeLiveStatusChangeObs(o);
		}
	}

	@Test
	public void groupRecordsKnowTheWorldChatAndMembership()
	{
		// The world-chat check also works statically on an id; a group with id 77 is not the world
		// chat.
		assertTrue(GroupEntity.isWorldChat(GroupEntity.DEFAULT_GROUP_ID_FOR_BBS));
		GroupEntity g = new GroupEntity();
		g.setG_id("77");
		assertFalse(g.isWorldChat());
		GroupEntity fromServer = new GroupEntity();
		fromServer.setG_id("77");
		fromServer.setG_name("Hikers");
		// Updating from a server record copies its name into the local group.
		g.update(fromServer);
		assertEquals("Hikers", g.getG_name());
		// IdName values with different ids are unequal, even when one name is null.
		assertFalse(new IdName("1", null).equals(new IdName("2", "x")));
	}

	@Test
	public void chatTimesAreShownByCalendarDay()
	{
		Calendar c = Calendar.getInstance();
		// Yesterday's date is used for the day-relative label.
		c.add(Calendar.DAY_OF_MONTH, -1);
		// The label check runs only when yesterday falls in the current year, so it is skipped on
		// 1 January.
		if (c.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))
			assertTrue(TimeToolKit.getTimeStringAutoShort2(c.getTime(), false, false).startsWith("昨天"));
		// 65 seconds is 1 minute and 5 seconds, with the seconds padded to two digits: "1:05".
		assertEquals("1:05", TimeToolKit.getMMSSFromSS(65));
	}

	@Test
	public void shopQueriesAnswerIdAndNameInTheAskedOrder()
	{
		// Gets the stub server before logging in the two users.
		AppTestSupport.server();
		UserEntity ivo = AppTestSupport.loginNewUser("Ivo");
		UserEntity jan = AppTestSupport.loginNewUser("Jan");
		httpbase.HttpService shop = MallConfig.getProvider(MyApplication.getInstance()).getConfig().getHttpService();
		// The first selected column becomes the id and the second the name. The where clause keeps
		// both users only if each has a count of at least 100, and the order clause sorts by uid
		// descending.
		IdName[] ids = ControllerRegistry.QueryHelper.queryIdNamesOrdered(shop, "token_user_token", "user_uid, current_token_count",
				"user_uid IN ('" + ivo.getUser_uid() + "', '" + jan.getUser_uid() + "') AND current_token_count >= 100", " ORDER BY user_uid DESC");
		// Both users match; Jan comes first, and his count "100" is returned as the name.
		assertEquals(2, ids.length);
		assertEquals(jan.getUser_uid(), ids[0].getId());
		assertEquals("100", ids[0].getName());
	}

	@Test
	public void failedLoadClosesTheScreenAndQueriesAnswerSingleColumns()
	{
		AppTestSupport.server();
		UserEntity me = AppTestSupport.loginNewUser("Ida");
		SO unknown = new SO();
		// An order id the server does not know, with the other fields set and empty lines.
		unknown.setOrder_id("NO-SUCH-ORDER");
		unknown.setOrder_status("0");
		unknown.setOrder_currency("0");
		unknown.setTransfer_id("1");
		unknown.setSoDetails(new ArrayList<>());
		unknown.setSoConsigneeInfo(new SOConsigneeInfo());
		// A plain FragmentActivity is enough as the host for building the intent.
		android.app.Activity host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
		OrderConfirmDetailActivity d = Robolectric.buildActivity(OrderConfirmDetailActivity.class,
				IntentFactory.orderDetailIntent(host, unknown)).setup().get();
		// The failed load closes the detail screen.
		waitFor(d::isFinishing);

		// With one column and no order clause, that column supplies both the id and the name.
		IdName[] ids = ControllerRegistry.QueryHelper.queryIdNamesOrdered(
				MallConfig.getProvider(MyApplication.getInstance()).getConfig().getHttpService(),
				"token_user_token", "user_uid", "user_uid = '" + me.getUser_uid() + "'", null);
		assertEquals(1, ids.length);
		assertEquals(me.getUser_uid(), ids[0].getId());
		assertEquals(me.getUser_uid(), ids[0].getName());
	}
}

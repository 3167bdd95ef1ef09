/*
 * Tests the chat-target chooser with a logged-in user "Ann": one friend, Bob, is added and must be
 * the only row in the list. Tapping his row and then the right title-bar button must end the
 * activity with RESULT_OK, Bob's TargetEntity, and the extra object passed in at start.
 */
package chatscreens;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetChooseActivity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selsatec.chat.testutil.ImTestBase;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.ui.helper.ActivityIntents;

/** the chat-target chooser (contact cards, forwarding, @-mentions). */
@RunWith(RobolectricTestRunner.class)
public class TargetChooserJobsTest {
    @Before
    public void setUp() {
        AppTestSupport.loginNewUser("Ann");
    }

    @Test
    public void targetChooserListsFriendsAndReturnsThePickedOne() {
        UserEntity bob = ImTestBase.friend("Bob");
        // The string "extra" goes in with the intent and must come back unchanged under
        // "extra_obj".
        Intent i = ActivityIntents.createTargetChooseIntent(MyApplication.getInstance(), 2, null, null, null, null, "extra", null);
        TargetChooseActivity a = Robolectric.buildActivity(TargetChooseActivity.class, i).setup().get();
        RecyclerView list = a.findViewById(R.id.target_choose_list_listView);
        // Waiting for exactly one row also checks that Bob is the only target listed.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Lays the list out by hand so that row 0 has a view holder;
        // findViewHolderForAdapterPosition returns null for rows that have not been laid out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        // The row's content area is tapped first, so a target is selected before the title-bar
        // button confirms it.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.target_choose_list_item_contentLL).performClick();
        a.getTitleBar().getRightGeneralButton().performClick();

        ShadowActivity sa = shadowOf(a);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        TargetEntity picked = (TargetEntity) sa.getResultIntent().getSerializableExtra("selected_user");
        assertEquals(bob.getUser_uid(), picked.getTargetId());
        assertEquals("extra", sa.getResultIntent().getSerializableExtra("extra_obj"));
    }

}

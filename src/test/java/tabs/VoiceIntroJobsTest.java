/*
 * Robolectric test of a profile's voice-intro grid. It seeds two voice resources for the logged-in
 * user on the stub server and opens PVoiceViewActivity for that user's own uid. It then checks the
 * listed size and the delete control, deletes one entry through its confirm dialog, and asks the
 * server which entries remain.
 */
package tabs;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import android.app.AlertDialog;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.profile.voice.PVoiceViewActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ui.helper.ActivityIntents;
import stubserver.ChatServer;

/** the voice-intro list of a profile (listing from the server, deleting one's own). */
@RunWith(RobolectricTestRunner.class)
public class VoiceIntroJobsTest {
    private ChatServer server;
    private UserEntity me;

    @Before
    public void login() {
        server = AppTestSupport.server();
        me = AppTestSupport.loginNewUser("Vera");
    }

    @Test
    public void ownVoiceIntrosAreListedAndOneCanBeDeleted() {
        // Both resources use type 1, the type the final query reads back; the sizes 2048 and 100
        // let the shown size tell which entry is which.
        server.accounts().profiles.addResource(me.getUser_uid(), 1, "a_5000.amr", 2048);
        server.accounts().profiles.addResource(me.getUser_uid(), 1, "b_3000.amr", 100);
        PVoiceViewActivity a = Robolectric.buildActivity(PVoiceViewActivity.class,
                ActivityIntents.voicesIntent(MyApplication.getInstance(), me.getUser_uid(), true)).setup().get();
        GridView grid = a.findViewById(R.id.main_more_profile_pvoice_gridview_id);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        // The row is built straight from the adapter, detached from the grid, so no layout is
        // needed; position 0 shows 100B, so the entry added second is listed first.
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("100B", ((TextView) first.findViewById(R.id.main_more_profile_pvoice_gridview_item_fileSizeHumanView)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.main_more_profile_pvoice_gridview_item_deleteView_RL).getVisibility());

        // Delete asks for confirmation first; pressing the positive button of the latest dialog
        // sends the delete.
        first.findViewById(R.id.main_more_profile_pvoice_gridview_item_deleteView_RL).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> grid.getAdapter().getCount() == 1);
        // The server is queried directly, so the check does not rest on the app's own list; left
        // is passed as the message, so a failure shows what remained.
        String left = (String) HttpRestHelper.queryProfileResources(me.getUser_uid(), 1).getReturnValue();
        assertTrue(left, left.contains("a_5000.amr") && !left.contains("b_3000.amr"));
    }
}

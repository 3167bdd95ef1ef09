/*
 * Shows a progress dialog while one message is being revoked and remembers that message's
 * fingerprint, so only a matching confirmation hides it. showProgress force-hides any dialog
 * already showing, then registers an error observer that shows an alert and force-hides the
 * dialog.
 */
package chatui;

import android.app.Activity;
import android.util.Log;

import app.widgets.ProgressDialogHelper;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;

import java.util.Observable;

public abstract class RevokeProgressDialog extends ProgressDialogHelper {
    private static final String TAG = "c";
    private String fpForMessage = null;

    public RevokeProgressDialog(Activity activity) {
        super(activity, "消息撤回中", 10000);
    }

    private void onRevokeError(Observable observable, Object obj) {
        WidgetUtils.showAlert(this.context, this.context.getString(R.string.general_error), "消息撤回失败，请稍后重试！");
        hideProgress(true, null);
    }

    /**
     * With enforce the dialog hides unconditionally; otherwise fp must equal the stored
     * fingerprint, so a confirmation for another message, or one arriving after the dialog closed,
     * returns false and leaves the dialog as it is.
     */
    public boolean hideProgress(boolean enforce, String fp) {
        try {
            String tag = TAG;
            Log.i(tag, "正在hide进度提示框（enforce=" + enforce + ", fpForMessage=" + fp + "）。。。");
            if (enforce) {
                setProgressShowing(false);
                this.fpForMessage = null;
                return true;
            } else if (this.fpForMessage == null || !this.fpForMessage.equals(fp)) {
                Log.i(tag, "hide进度提示框失败，（fpForMessage != this.fpForMessage，fpForMessage=>" + fp + "、this.fpForMessage=>" + this.fpForMessage + "）。。。");
                return false;
            } else {
                Log.i(tag, "hide进度提示框成功（fpForMessage == this.fpForMessage == " + fp + " ）。。。");
                setProgressShowing(false);
                this.fpForMessage = null;
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            return false;
        }
    }

    public void showProgress(String fp) {
        if (isProgressShowing()) {
            hideProgress(true, null);
        }
        this.fpForMessage = fp;
        setErrorObserver((observable, obj) -> onRevokeError(observable, obj));
        setProgressShowing(true);
    }
}

/*
 * Shows a success toast naming a received gift and its price. Each update carries the gift id and
 * package data. The gift catalogue is loaded by a load task run through execute, which is given
 * the manager's current catalogue and a callback. The callback looks up the id and shows the toast
 * only if the gift is found.
 */
package app.chat.notify;

import android.app.Activity;

import app.util.UiObserver;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.GiftDataManager;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

public class GiftReceivedObserver extends UiObserver {
    private Activity activity = null;

    public GiftReceivedObserver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onObservableUpdate(Observable observable, Object data) {
        final Object[] objs = (Object[])((Object[])data);
        final String giftId = (String)objs[0];
        final GiftInPackageMeta giftInPackage = (GiftInPackageMeta)objs[1];
        (new GiftDataManager.GiftsMetaLoadTaskImpl(this.activity)).setShowDialog(false).execute(new Object[]{GiftDataManager.getInstance().getGiftsMeta(false), new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // The callback treats its data as the loaded GiftsMeta.
                GiftsMeta giftsMeta = (GiftsMeta)data;
                Gift giftInfo = giftsMeta.getGift(giftId);
                // An id missing from the catalogue shows nothing.
                if(giftInfo != null) {
                    // The hint string is filled with {0} as the gift name and {1} as the price.
                    WidgetUtils.showToast(GiftReceivedObserver.this.activity, MessageFormat.format(GiftReceivedObserver.this.activity.getString(R.string.chatting_gift_received_hint), new Object[]{giftInfo.getGift_name(), Integer.valueOf(giftInfo.getPrice())}), WidgetUtils.ToastType.OK);
                }

            }
        }});
    }

    static Activity getActivity(GiftReceivedObserver observer) {
        return observer.activity;
    }
}

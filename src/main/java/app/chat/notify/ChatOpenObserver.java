/*
 * Opens the chat screen for the id carried by each update, using the activity given at
 * construction; with a null activity, updates are ignored.
 */
package app.chat.notify;

import android.app.Activity;

import app.util.UiObserver;

import java.util.Observable;

import app.ui.helper.ActivityIntents;

public class ChatOpenObserver extends UiObserver {
    private Activity activity = null;

    public ChatOpenObserver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onObservableUpdate(Observable observable, Object data) {
        String _id = (String)data;
        if(this.activity != null) {
            // The intent also carries true and the current time in milliseconds.
            this.activity.startActivity(ActivityIntents.createChatIntent(this.activity, _id, true, System.currentTimeMillis()));
        }

    }
}

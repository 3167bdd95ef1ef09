/*
 * Splits each non-null update into an on or off callback for subclasses; a flag other than "1" or
 * "0" calls neither.
 */
package app.chat.notify;

import app.util.UiObserver;

import java.util.Observable;

public abstract class ActionEventObserver extends UiObserver {
    // Data is {id, flag, extra}; flag "1" means on, "0" means off
    @Override
    public void onObservableUpdate(Observable observable, Object o) {
        if(o != null) {
            // Data must be a String array of at least three items, or the cast or the indexing
            // throws.
            String[] objs = (String[])((String[])o);
            if("1".equals(objs[1])) {
                this.onEventOn(objs[0], objs[2]);
            } else if("0".equals(objs[1])) {
                this.onEventOff(objs[0], objs[2]);
            }
        }

    }

    protected abstract void onEventOn(String eventId, String eventData);

    protected abstract void onEventOff(String eventId, String eventData);
}

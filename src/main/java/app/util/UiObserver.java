/*
 * Observer that posts every update through BackgroundExecutor.runOnMainThread and then hands the
 * same observable and value to the subclass's onObservableUpdate.
 */
package app.util;

import app.executor.BackgroundExecutor;

import java.util.Observable;
import java.util.Observer;

public abstract class UiObserver implements Observer {

    protected abstract void onObservableUpdate(Observable observable, Object obj);

    @Override
    public void update(Observable observable, Object obj) {
        BackgroundExecutor.runOnMainThread(() -> this.notifyUpdate((Observable) observable, (Object)obj));
    }

    private void notifyUpdate(Observable observable, Object obj) {
        onObservableUpdate(observable, obj);
    }

}

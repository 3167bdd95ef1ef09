/*
 * Runs a task in three hops, each posted through BackgroundExecutor: onPreExecute on the
 * main-thread runner, doWork on a worker thread, then onResult back on the main-thread runner.
 */
package app.util;

import app.executor.BackgroundExecutor;

public abstract class BackgroundTask<R> {

    protected void onPreExecute() {
    }

    protected abstract Object doWork(Object... arr);

    protected abstract void onResult(R obj);

    public void executeTask(Object... o) {
        execute(o);
    }

    public void execute(Object... o) {
        BackgroundExecutor.runOnMainThread(() -> this.runInBackground((Object[]) o));
    }

    private void runInBackground(Object[] arr) {
        onPreExecute();
        BackgroundExecutor.runOnWorkerThread(() -> this.runAndNotify((Object[])arr));
    }

    private void runAndNotify(Object[] arr) {
        Object result = doWork((Object[])arr);
        BackgroundExecutor.runOnMainThread(() -> this.notifyResult((Object)result));
    }

    /**
     * The cast to R is unchecked and does no type check here, so doWork must return an R or null.
     */
    @SuppressWarnings("unchecked")
    private void notifyResult(Object obj) {
        onResult((R) obj);
    }

}

package com.galmevel.musica.utility;

/**
 * Stores the stats reply. That reply has the same shape as the sync reply, so this is a
 * SyncDataTask that also tells its listener once the parsed rows are handed to Realm.
 */
public class BackgroundTask extends SyncDataTask {

    public interface CompletionListener {
        void onComplete();
    }

    private final CompletionListener listener;

    public BackgroundTask(CompletionListener listener) {
        // An empty SyncDataListener, so the caller of this task hears only onComplete.
        super(new SyncDataListener() {
        });
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs after the parent's onPostExecute has handed the rows to Realm.
        listener.onComplete();
    }
}

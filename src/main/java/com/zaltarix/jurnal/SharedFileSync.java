/*
 * Synchronises the local database with a shared JSON file. It reads the file, merges it into the
 * database, writes a full export back to the same URI and records the time under KEY_LAST_SYNC.
 * Each call starts a new thread, and the lock makes calls run one at a time. The callback runs on
 * that worker thread, so UI work must be posted elsewhere, as SettingsActivity does.
 */
package com.zaltarix.jurnal;

import android.content.Context;
import android.net.Uri;

public final class SharedFileSync {
    /** Mencegah sinkronisasi yang berjalan bersamaan saling menimpa file. */
    private static final Object SYNC_LOCK = new Object();

    public interface Callback { void onComplete(boolean success, String message); }
    private SharedFileSync() {}

    public static void sync(Context context, Uri uri, Callback callback) {
        // Using the application context keeps the thread from holding a reference to the calling
        // activity.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            synchronized (SYNC_LOCK) {
                try {
                    DatabaseHelper db = new DatabaseHelper(app);
                    // The merge runs before the write, so the export written back is taken after
                    // the file's data has been merged in.
                    DataExchange.mergeJsonIntoDatabase(db, DataExchange.readJson(app, uri));
                    DataExchange.writeJson(app, uri, DataExchange.fullBackup(db));
                    app.getSharedPreferences(SettingsActivity.PREFS, Context.MODE_PRIVATE).edit()
                            .putLong(SettingsActivity.KEY_LAST_SYNC, System.currentTimeMillis()).apply();
                    if (callback != null) callback.onComplete(true, "Sinkronisasi selesai.");
                } catch (Exception e) {
                    // An exception without a message is reported by its class name instead.
                    String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                    if (callback != null) callback.onComplete(false, "Sinkronisasi gagal: " + message);
                }
            }
        }, "shared-file-sync").start();
    }
}

/*
 * Runs one upload per start. It goes to the foreground and reads every cached cell on a background
 * task. Then it posts them as one JSON array with the session's credentials and deletes exactly
 * the rows read once the server reports success. The task's result picks the broadcast: UPDATE
 * after a delete, LOGIN on a login error, none otherwise. onPostExecute sends it, drops the
 * notification and stops the service whatever the outcome.
 */
package de.solnenor.celltracker.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

import app.db.CellCache;
import app.prefs.NetworkClient;
import app.prefs.PrefsStore;
import de.solnenor.celltracker.CellTrackerApplication;
import de.solnenor.celltracker.R;
import de.solnenor.celltracker.activity.CellTrackerActivity;

/**
 * Upload, in the foreground while it works: sends the cached cells to the server and deletes the
 * ones it sent once the server accepts them, then stops.
 */
public class SyncService extends Service {

    /**
     * Differs from CellUpdateService's id 1, so both notifications can show at once.
     */
    private static final int NOTIFICATION_ID = 2;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, CellTrackerApplication.buildNotification(this,
                R.string.uploading, new Intent(this, CellTrackerActivity.class)));
        // Each start launches its own task, and AsyncTask.execute runs them one after another on
        // its serial executor.
        new UploadTask(this).execute();
        // If the process is killed mid-upload the system does not restart the service, and unsent
        // rows stay cached for the next start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Uploads the cached cells; its result is the broadcast to send, or null.
     */
    private static class UploadTask extends AsyncTask<Void, Void, String> {

        private final WeakReference<SyncService> serviceRef;

        UploadTask(SyncService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        protected String doInBackground(Void... params) {
            SyncService service = serviceRef.get();
            if (service == null) {
                return null;
            }
            PrefsStore session = new PrefsStore(service);
            CellCache cellCache = CellCache.getInstance(service);
            JSONArray cells = new JSONArray();
            long lastId;
            try {
                // The highest id is taken before the request, so cells recorded during the upload
                // survive deleteCells.
                lastId = cellCache.getCells(cells);
            } catch (JSONException e) {
                // JSONObject.put throws for NaN or infinite numbers; the run then ends without
                // sending or deleting anything.
                return null;
            }
            NetworkClient client = new NetworkClient(service);
            client.putString("email", session.getEmail());
            client.putString("password", session.getPassword());
            client.putString("task", "upload");
            // The array travels as one form field, URL-encoded by NetworkClient. An empty cache
            // sends [] with lastId 0.
            client.putString("cells", cells.toString());
            JSONObject result = client.executeForJson();
            if (result == null) {
                return null;
            }
            // Rows are deleted only after an explicit success, so a failed or rejected upload
            // keeps them for the next run.
            if (result.optBoolean("success")) {
                cellCache.deleteCells(lastId);
                return "com.example.celltracker.UPDATE";
            }
            // Any other failure returns null: the rows stay and no broadcast is sent.
            return "login".equals(result.optString("error")) ? "com.example.celltracker.LOGIN" : null;
        }

        @Override
        protected void onPostExecute(String broadcast) {
            SyncService service = serviceRef.get();
            if (service == null) {
                return;
            }
            if (broadcast != null) {
                service.sendBroadcast(new Intent(broadcast));
            }
            // Reached for every outcome while the service exists, including a failed request, so
            // it never stays in the foreground after its run.
            service.stopForeground(true);
            service.stopSelf();
        }
    }
}

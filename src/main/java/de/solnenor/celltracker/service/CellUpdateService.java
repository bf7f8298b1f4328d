/*
 * Runs as a foreground service that listens for cell-location changes. Each new GSM LAC/CID pair
 * is published in CellTrackerApplication and split into MCC and MNC from the operator code. It is
 * stored in CellCache with the last known position when one exists and, unless the offline setting
 * is on, sent to the server by a CellTask. A successful answer updates the shared last location,
 * is broadcast, and refreshes the notification so a tap opens the main screen on that spot; a
 * login error is broadcast instead.
 */
package de.solnenor.celltracker.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

import app.db.CellCache;
import app.prefs.NetworkClient;
import app.prefs.PrefsStore;
import de.solnenor.celltracker.CellTrackerApplication;
import de.solnenor.celltracker.R;
import de.solnenor.celltracker.activity.CellTrackerActivity;
import location.CellLocation2;

/**
 * Tracking, in the foreground: watches the current cell, records each new one with the device's
 * last known position in CellCache, asks the server where it is and hands the answer on.
 */
public class CellUpdateService extends Service {

    /**
     * The same id in startForeground and in onCellLocated's notify makes the update replace the
     * running notification. SyncService uses 2.
     */
    private static final int NOTIFICATION_ID = 1;

    private PrefsStore session;
    private TelephonyManager telephonyManager;
    private PhoneStateListener cellListener;
    /**
     * Starts at -1, the value GsmCellLocation reports when unknown, so an unknown first cell
     * counts as a repeat and is skipped.
     */
    private int lac = -1;
    private int cid = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        session = new PrefsStore(this);
        startForeground(NOTIFICATION_ID, CellTrackerApplication.buildNotification(this,
                R.string.tracking, new Intent(this, CellTrackerActivity.class)));
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        cellListener = new PhoneStateListener() {
            @Override
            public void onCellLocationChanged(CellLocation location) {
                // Only GSM-style locations carry LAC and CID here; other types such as CDMA are
                // ignored.
                if (location instanceof GsmCellLocation) {
                    onCellChanged((GsmCellLocation) location);
                }
            }
        };
        // The listener was created on the main thread, so callbacks run on the main looper and the
        // cell fields need no locking.
        telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);
    }

    @Override
    public void onDestroy() {
        // LISTEN_NONE unregisters the listener, so no callback reaches a destroyed service.
        telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
        stopForeground(true);
        sendBroadcast(new Intent("com.example.celltracker.STOP_SERVICE"));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void onCellChanged(GsmCellLocation location) {
        // A cell is recorded again only after another cell was seen in between: reports A, A, B, A
        // record A, B, A.
        if (location.getLac() == lac && location.getCid() == cid) {
            return;
        }
        lac = location.getLac();
        cid = location.getCid();
        // Set before the position lookup, so these stay current even when no position exists.
        CellTrackerApplication.lac = lac;
        CellTrackerApplication.cid = cid;

        // the network operator is MCC (3 digits) followed by MNC
        String operator = telephonyManager.getNetworkOperator();
        // An operator "12345" gives mcc "123" and mnc "45". One shorter than 3 characters becomes
        // all MCC with an empty MNC, without throwing.
        String mcc = operator.substring(0, Math.min(3, operator.length()));
        String mnc = operator.substring(mcc.length());

        // A cell with no known position is not cached, yet it is still sent to the server below.
        Location position = getLastKnownPosition();
        if (position != null) {
            CellCache.getInstance(this).addCell(mcc, mnc, lac, cid,
                    position.getLatitude(), position.getLongitude());
            // Sent only after a row was actually added.
            sendBroadcast(new Intent("com.example.celltracker.UPDATE"));
        }
        // With the offline setting on, no server query is made, and the cached row waits for a
        // later upload.
        if (!session.isOffline()) {
            new CellTask(this).execute(mcc, mnc, String.valueOf(lac), String.valueOf(cid));
        }
    }

    @SuppressLint("MissingPermission")
    private Location getLastKnownPosition() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // An empty Criteria with enabledOnly true accepts any enabled provider; null means none is
        // enabled.
        String provider = locationManager.getBestProvider(new Criteria(), true);
        try {
            // getLastKnownLocation returns null when the provider has no fix yet, which also
            // leaves the cell uncached.
            return provider == null ? null : locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Runs on the main thread, called from CellTask.onPostExecute.
     */
    private void onCellLocated(double lat, double lng, String address) {
        CellTrackerApplication.lastCellLocation = new CellLocation2(lat, lng, address);
        Intent location = new Intent().putExtra("lat", lat).putExtra("lng", lng)
                .putExtra("address", address);
        sendBroadcast(new Intent("com.example.celltracker.UPDATE_LOCATION").putExtras(location));
        // The tap intent carries the coordinates, the address and location=true.
        // FLAG_UPDATE_CURRENT in buildNotification swaps these extras into the existing pending
        // intent.
        Intent open = new Intent(this, CellTrackerActivity.class).putExtras(location)
                .putExtra("location", true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID,
                CellTrackerApplication.buildNotification(this, R.string.tracking, open));
    }

    /**
     * Asks the server where a cell (mcc, mnc, lac, cid) is.
     */
    private static class CellTask extends AsyncTask<String, Void, JSONObject> {

        /**
         * Weak reference, so a request in flight does not keep a destroyed service alive.
         */
        private final WeakReference<CellUpdateService> serviceRef;

        CellTask(CellUpdateService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        protected JSONObject doInBackground(String... cell) {
            CellUpdateService service = serviceRef.get();
            if (service == null) {
                return null;
            }
            NetworkClient client = new NetworkClient(service);
            // Credentials are read from the session when the request is sent, so a new login
            // applies to the next cell.
            client.putString("email", service.session.getEmail());
            client.putString("password", service.session.getPassword());
            client.putString("task", "cell");
            client.putString("mcc", cell[0]);
            client.putString("mnc", cell[1]);
            client.putString("lac", cell[2]);
            client.putString("cid", cell[3]);
            return client.executeForJson();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            CellUpdateService service = serviceRef.get();
            // null covers a failed request or an answer that is not JSON; nothing happens then.
            if (service == null || result == null) {
                return;
            }
            JSONObject data = result.optJSONObject("data");
            // optDouble yields NaN for a missing lat or lng, and that value is passed on.
            if (result.optBoolean("success") && data != null) {
                service.onCellLocated(data.optDouble("lat"), data.optDouble("lng"),
                        data.optString("address"));
            } else if ("login".equals(result.optString("error"))) {
                // Only an error value of login is forwarded, as the LOGIN broadcast; other
                // failures are dropped.
                service.sendBroadcast(new Intent("com.example.celltracker.LOGIN"));
            }
        }
    }
}

/*
 * Exercises CellUpdateService on a simulated device: Robolectric's telephony and location shadows
 * supply the network operator, a last known GPS position and the current GSM cell, and each
 * enterCell call reaches the service as a cell change. Before every test a second account uploads
 * known positions to the test server, so cell lookups have data to average. The tests then check
 * the static fields on CellTrackerApplication, the CellCache count, the broadcasts sent, and what
 * reaches the main screen and the notification.
 */
package de.solnenor.celltracker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import app.db.CellCache;
import app.prefs.NetworkClient;
import de.solnenor.celltracker.AppTestBase;
import de.solnenor.celltracker.CellTrackerApplication;
import de.solnenor.celltracker.R;
import de.solnenor.celltracker.activity.CellTrackerActivity;

public class CellUpdateServiceTest extends AppTestBase {

    private TelephonyManager telephony;

    @Before
    public void setUpDevice() {
        login();
        telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkOperator("26202");
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(52.52);
        position.setLongitude(13.40);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, position);
        // another account uploaded cell 100/7 from two positions and 100/9 from one
        NetworkClient client = new NetworkClient(app);
        client.putString("email", "ben@example.org");
        client.putString("password", "hunter2");
        client.putString("task", "upload");
        client.putString("cells", "[{\"mcc\":\"262\",\"mnc\":\"02\",\"lac\":100,\"cid\":7,\"lat\":48.0,\"lng\":11.0},"
                + "{\"mcc\":\"262\",\"mnc\":\"02\",\"lac\":100,\"cid\":7,\"lat\":48.2,\"lng\":11.2},"
                + "{\"mcc\":\"262\",\"mnc\":\"02\",\"lac\":100,\"cid\":9,\"lat\":50.0,\"lng\":10.0}]");
        assertNotNull(client.execute());
    }

    /**
     * Setting the cell location on the shadow notifies the registered listeners, so the service
     * handles the change during this call.
     */
    private void enterCell(int lac, int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        shadowOf(telephony).setCellLocation(cell);
    }

    /**
     * Counts every broadcast sent so far with this action; the list is not cleared between calls
     * within a test.
     */
    private long broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    @Test
    public void newCellIsRecordedLocatedAndShownOnTheMainScreen() throws Exception {
        CellTrackerActivity main = startMain(null);
        GoogleMap map = readyMap(main);
        ServiceController<CellUpdateService> service = Robolectric.buildService(CellUpdateService.class).create();
        // Creating the service is enough to put it in the foreground with a notification; no start
        // command is sent.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        enterCell(100, 7);
        // Cell fields, cache entry and UPDATE broadcast are all in place as soon as enterCell
        // returns; only the location lookup finishes later.
        assertEquals(100, CellTrackerApplication.lac);
        assertEquals(7, CellTrackerApplication.cid);
        assertEquals(1, CellCache.getInstance(app).getCellCount());
        assertEquals(1, broadcasts("com.example.celltracker.UPDATE"));

        waitFor(() -> CellTrackerApplication.lastCellLocation != null);
        // 48.1 is the mean of the two latitudes uploaded for cell 100/7, (48.0 + 48.2) / 2, and
        // the longitude likewise gives 11.1.
        assertEquals(48.1, CellTrackerApplication.lastCellLocation.getLatitude(), 1e-9);
        TextView location = main.findViewById(R.id.text_location);
        // The text starts with the address the server formatted to five decimals; more follows in
        // parentheses.
        assertTrue(location.getText().toString().startsWith("48.10000, 11.10000 ("));
        verify(map).addMarker(argThat(marker -> marker.getSnippet().equals("LAC: 100\nCID: 7\n")));

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The notification opens the main screen with the location flag and the address, so
        // tapping it shows the located cell.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CellTrackerActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("location", false));
        assertEquals("48.10000, 11.10000", open.getStringExtra("address"));
    }

    @Test
    public void offlineModeAndUnknownCellsLeaveTheLocation() throws Exception {
        Robolectric.buildService(CellUpdateService.class).create();
        setting("offline", true);
        // In offline mode the cell is still cached but not looked up, so 100/7 never moves the
        // location here.
        enterCell(100, 7);
        setting("offline", false);
        // Cell 100/8 was never uploaded, so its lookup fails and leaves the location as it was;
        // only 100/9 is found.
        enterCell(100, 8);
        enterCell(100, 9);
        // the tasks run in order, so the earlier cells' answers came before the last one's
        waitFor(() -> CellTrackerApplication.lastCellLocation != null
                && CellTrackerApplication.lastCellLocation.getLatitude() == 50.0);
        // One UPDATE_LOCATION broadcast means neither the offline cell nor the unknown one sent
        // one, while all three cells were cached.
        assertEquals(1, broadcasts("com.example.celltracker.UPDATE_LOCATION"));
        assertEquals(3, CellCache.getInstance(app).getCellCount());
    }

    @Test
    public void refusedCredentialsSendLogin() throws Exception {
        // Replaces the session's password with one the server refuses.
        session.login("anna@example.org", "wrong", "Anna");
        Robolectric.buildService(CellUpdateService.class).create();
        enterCell(100, 7);
        // The refusal reaches the app as a LOGIN broadcast, sent after the lookup returns.
        waitFor(() -> broadcasts("com.example.celltracker.LOGIN") == 1);
    }

    @Test
    public void stoppingStopsWatchingAndRefreshesTheMenu() {
        // Marks the service as running so the main menu shows the stop title.
        running(CellUpdateService.class);
        CellTrackerActivity main = startMain(null);
        MenuItem start = menu(main).findItem(R.id.menuStart);
        assertEquals(app.getString(R.string.stop_service), start.getTitle());

        ServiceController<CellUpdateService> service = Robolectric.buildService(CellUpdateService.class).create();
        // Clears the running services before destroying, so the refreshed menu sees no service and
        // switches back to start.
        running();
        service.destroy();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(app.getString(R.string.start_service), start.getTitle());
        // After destroy the service no longer listens: a new cell adds nothing to the cache.
        enterCell(100, 8);
        assertEquals(0, CellCache.getInstance(app).getCellCount());
    }
}

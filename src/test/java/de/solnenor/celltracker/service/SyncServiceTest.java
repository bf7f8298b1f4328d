/*
 * Checks the upload of cached cells: the main screen offers it through a snackbar and a menu
 * entry, each of which starts SyncService, and runStartedService runs that intent and waits until
 * the service stops itself. Two cells are cached before every test, so the outcome shows in the
 * cache count and in the server's profile.
 */
package de.solnenor.celltracker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import app.db.CellCache;
import app.prefs.NetworkClient;
import de.solnenor.celltracker.AppTestBase;
import de.solnenor.celltracker.R;
import de.solnenor.celltracker.activity.CellTrackerActivity;

public class SyncServiceTest extends AppTestBase {

    private CellCache cellCache;

    @Before
    public void cacheCells() {
        login();
        cellCache = CellCache.getInstance(app);
        cellCache.addCell("262", "02", 100, 7, 52.5, 13.4);
        cellCache.addCell("262", "02", 100, 8, 52.6, 13.5);
    }

    /** Runs the service as the system would for the intent the main screen started. */
    private ServiceController<SyncService> runStartedService() throws Exception {
        // Takes the intent from the started-service queue, so each call runs the next service
        // intent the app started.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1; the work finishes later, so the test
        // waits until the service stops itself.
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        return service;
    }

    @Test
    public void uploadFromMenuOrSnackbarEmptiesTheCacheAndTheServerCountsTheCells() throws Exception {
        CellTrackerActivity main = startMain(null);
        TextView snackbar = main.findViewById(com.google.android.material.R.id.snackbar_text);
        // The snackbar counts the two cells cached in setup.
        assertEquals("2 cells not uploaded yet", snackbar.getText().toString());
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // This check consumes the snackbar's intent, so runStartedService below gets the one the
        // menu entry starts.
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        MenuItem upload = menu(main).findItem(R.id.menuUpload);
        assertEquals("Upload 2 cells", upload.getTitle());
        shadowOf(main).clickMenuItem(R.id.menuUpload);
        runStartedService();
        assertEquals(0, cellCache.getCellCount());
        // With the cache empty, the upload entry is hidden.
        assertFalse(upload.isVisible());

        NetworkClient profile = new NetworkClient(app);
        profile.putString("email", "anna@example.org");
        profile.putString("password", "secret");
        profile.putString("task", "profile");
        // Asks the server directly; it reports the two uploaded cells, 100/7 and 100/8.
        assertEquals(2, profile.executeForJson().getJSONObject("data").getInt("cells"));
    }

    @Test
    public void refusedCredentialsKeepTheCellsAndSendLogin() throws Exception {
        session.login("anna@example.org", "wrong", "Anna");
        shadowOf(startMain(null)).clickMenuItem(R.id.menuUpload);
        runStartedService();
        // A refused upload keeps both cells for a later try and broadcasts LOGIN.
        assertEquals(2, cellCache.getCellCount());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.example.celltracker.LOGIN".equals(i.getAction())));
    }

    @Test
    public void noAnswerKeepsTheCells() throws Exception {
        // With the server stopped there is no answer, and the cells stay cached.
        server.stop(0);
        shadowOf(startMain(null)).clickMenuItem(R.id.menuUpload);
        runStartedService();
        assertEquals(2, cellCache.getCellCount());
    }
}

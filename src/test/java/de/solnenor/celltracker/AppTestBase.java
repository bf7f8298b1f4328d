/*
 * Shared setup for the Robolectric tests of the app. Before each test it starts CellServer with
 * the accounts file and stores that server's real address as the server URL. It also grants the
 * location and phone permissions, clears the shared last cell location, and opens static mocks of
 * the two map factories. After each test it stops the server and closes the mocks, which the next
 * mockStatic on the same classes needs. The helpers build the main screen, hand it a mock map,
 * fake running services, press dialog buttons and poll for background results.
 */
package de.solnenor.celltracker;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.prefs.PrefsStore;
import de.solnenor.celltracker.activity.CellTrackerActivity;
import server.CellServer;

/**
 * Each test gets the stand-in server on a free port, the app pointed at it, the location and
 * phone permissions granted, and Google's static map factories mocked (no Play services here).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected PrefsStore session;
    protected HttpServer server;
    private MockedStatic<CameraUpdateFactory> cameraUpdates;
    private MockedStatic<BitmapDescriptorFactory> icons;

    @Before
    public void setUpApp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        session = new PrefsStore(app);
        // Must follow the session assignment, since it stores the server URL through it.
        startServer();
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // Static fields can outlive a single test in the same JVM; clearing this keeps a location
        // from an earlier test out of this one.
        CellTrackerApplication.lastCellLocation = null;
        // Static mocks stay active until closed, and opening a second one for a class whose mock
        // is still open throws, hence the close calls in tearDownApp.
        cameraUpdates = mockStatic(CameraUpdateFactory.class);
        icons = mockStatic(BitmapDescriptorFactory.class);
    }

    @After
    public void tearDownApp() {
        // stop(0) closes at once without waiting for exchanges in progress.
        server.stop(0);
        cameraUpdates.close();
        icons.close();
    }

    protected void startServer() throws IOException {
        // The port actually bound is read back from getAddress, so a port argument of 0 still
        // yields a usable URL.
        server = CellServer.start(0, "stubs/server/accounts.txt");
        session.setServerUrl("http://" + server.getAddress().getHostString() + ":"
                + server.getAddress().getPort() + "/");
    }

    protected void login() {
        // Stores a session exactly as LoginActivity does after a successful answer, without a
        // server request.
        session.login("anna@example.org", "secret", "Anna");
    }

    protected void setting(String key, boolean value) {
        // commit writes before returning, so the value is on disk before the activity under test
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    protected void grant(String... permissions) {
        // Granting through the application's shadow makes checkSelfPermission, and so
        // hasPermission, report these as granted.
        shadowOf(app).grantPermissions(permissions);
    }

    protected CellTrackerActivity startMain(Intent intent) {
        // setup drives the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(CellTrackerActivity.class, intent).setup().get();
    }

    protected Intent locationIntent() {
        // Carries the same extras as the notification tap built in
        // CellUpdateService.onCellLocated: the location flag, the coordinates and the address.
        return new Intent().putExtra("location", true).putExtra("lat", 52.5)
                .putExtra("lng", 13.4).putExtra("address", "Berlin");
    }

    protected Menu menu(CellTrackerActivity activity) {
        // A MenuBuilder gives onCreateOptionsMenu a real Menu to fill without an action bar.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Hands the activity a mock map as the map fragment would once Play services draw it. */
    protected GoogleMap readyMap(CellTrackerActivity activity) {
        // Deep stubs make chained calls on the map return further mocks instead of null.
        GoogleMap map = mock(GoogleMap.class, RETURNS_DEEP_STUBS);
        activity.onMapReady(map);
        return map;
    }

    /**
     * Replaces the shadow's running-service list, so isServiceRunning finds exactly the given
     * classes; with no arguments none are running.
     */
    protected void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            // The ComponentName holds the service's class name, which is what isServiceRunning
            // compares.
            info.service = new ComponentName(app, service);
            infos.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(infos);
    }

    protected void clickDialogButton(int which) {
        // Idling the main looper runs whatever the click posted, such as the dismiss and any work
        // the listener queued.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether one of the activities started since the last call is the given screen. */
    protected boolean started(Class<?> screen) {
        boolean found = false;
        // Drains every started intent, so the next call sees only newer ones. |= keeps the loop
        // going after a match so the queue is emptied.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            found |= intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName());
        }
        return found;
    }

    /** Idles the main looper until the condition holds: AsyncTasks run on real threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about 5 s in all; each pass idles the looper so
        // callbacks posted by finished tasks run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last try.
        assertTrue(condition.getAsBoolean());
    }
}

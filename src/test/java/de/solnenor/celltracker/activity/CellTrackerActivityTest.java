/*
 * Drives the main screen through Robolectric against the test server and the session set up by
 * AppTestBase. Each test logs in, starts CellTrackerActivity, clicks menu items or views, and
 * checks what the activity started, stopped, showed or stored. Robolectric keeps started
 * activities, started and stopped services and toasts in queues, and the helpers here take the
 * next entry from them, so each assert sees the intent produced by the click just before it. Work
 * that goes to the server finishes later, so those tests poll with waitFor. The GoogleMap from
 * readyMap is checked with Mockito verify.
 */
package de.solnenor.celltracker.activity;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.notNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.prefs.AppConstants;
import de.solnenor.celltracker.AppTestBase;
import de.solnenor.celltracker.R;
import de.solnenor.celltracker.service.CellUpdateService;

public class CellTrackerActivityTest extends AppTestBase {

    /**
     * Robolectric's clickMenuItem goes through the activity's onOptionsItemSelected, so this runs
     * the same code as a tap on the menu entry.
     */
    private void click(CellTrackerActivity activity, int menuItemId) {
        shadowOf(activity).clickMenuItem(menuItemId);
    }

    /**
     * Takes the next intent from the application's started-activity queue and removes it, so two
     * calls in a row return two different intents, and null once the queue is empty.
     */
    private Intent lastStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Consumes the next stopped-service intent; when nothing was stopped it fails with a
     * NullPointerException rather than an assert message.
     */
    private void assertTrackingStopped() {
        assertEquals(CellUpdateService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * The address typed is the same on every call, so only the password decides whether the server
     * accepts.
     */
    private void clickLogin(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.email)).setText("anna@example.org");
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    @Test
    public void withoutLoginTheLoginScreenOpensAndAnAcceptedLoginOpensTheMainScreen() throws Exception {
        // Without a session the main screen finishes at once and hands over to LoginActivity.
        assertTrue(startMain(null).isFinishing());
        assertTrue(started(LoginActivity.class));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        clickLogin(login, "wrong");
        // The rejection arrives after the click returns, so the test polls for the toast before
        // comparing its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(session.isLogin());
        assertFalse(login.isFinishing());

        // The same login screen is used again: a failed attempt must leave it open and ready for
        // another try.
        clickLogin(login, "secret");
        waitFor(login::isFinishing);
        assertEquals("anna@example.org", session.getEmail());
        assertTrue(started(CellTrackerActivity.class));
        // The title is built from the display name the server returned at login, not from the
        // address typed in.
        assertEquals("User: Anna", startMain(null).getSupportActionBar().getTitle());
    }

    @Test
    public void profileShowsTheStoredValuesThenTheServers() throws Exception {
        login();
        session.setCreatedDate("2020-01-01");
        session.setPos(7);
        session.setCount(9);
        session.setCells(3);
        // With the server stopped, the profile can only show the values stored in the session
        // above.
        server.stop(0);
        ActivityController<CellTrackerActivity> controller =
                Robolectric.buildActivity(CellTrackerActivity.class).setup();
        TextView profile = controller.get().findViewById(R.id.profile);
        // The text is the created date, then the stored cells count, then pos/count, so pos 7 and
        // count 9 become Position: 7/9.
        assertEquals("Registered: 2020-01-01\nCollected cells: 3\nPosition: 7/9", profile.getText().toString());

        startServer();
        // Pausing and resuming asks the server again; its answer replaces the shown text and is
        // written back, which is why the session count becomes 2.
        controller.pause().resume();
        waitFor(() -> profile.getText().toString().endsWith("1/2"));
        assertEquals("Registered: 2024-03-01\nCollected cells: 0\nPosition: 1/2", profile.getText().toString());
        assertEquals(2, session.getCount());
    }

    @Test
    public void startTrackingAsksForBackgroundLocationThenStartsAndStopsTheService() {
        login();
        setting("keep_screen_on", true);
        CellTrackerActivity main = startMain(null);
        MenuItem start = menu(main).findItem(R.id.menuStart);
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);

        // Background location is not granted yet, so the first click only shows the explaining
        // dialog and starts nothing.
        click(main, R.id.menuStart);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedService());

        grant(ACCESS_BACKGROUND_LOCATION);
        click(main, R.id.menuStart);
        assertEquals(CellUpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // After starting, the same menu item switches to the stop title, one dynamic shortcut is
        // published and, because keep_screen_on was set, the window keeps the screen on.
        assertEquals(app.getString(R.string.stop_service), start.getTitle());
        assertEquals(1, shortcuts.getDynamicShortcuts().size());
        assertTrue((main.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0);

        // Once the service is reported as running, the same item stops it and undoes all three
        // effects.
        running(CellUpdateService.class);
        click(main, R.id.menuStart);
        assertTrackingStopped();
        assertEquals(app.getString(R.string.start_service), start.getTitle());
        assertTrue(shortcuts.getDynamicShortcuts().isEmpty());
        assertEquals(0, main.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void deniedPermissionsAreAskedForOnlyOnce() {
        login();
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_PHONE_STATE);
        ActivityController<CellTrackerActivity> controller =
                Robolectric.buildActivity(CellTrackerActivity.class).setup();
        CellTrackerActivity main = controller.get();
        MenuItem start = menu(main).findItem(R.id.menuStart);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The activity asks for the location and phone permissions with request code 100.
        assertEquals(100, asked.requestCode);

        // Feeds the result back as the system would after all three permissions are refused.
        main.onRequestPermissionsResult(100, asked.requestedPermissions,
                new int[]{PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED});
        controller.pause().resume();
        // The same request object means resuming did not ask again; the start item stays disabled
        // while the permissions are missing.
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        assertFalse(start.isEnabled());
    }

    @Test
    public void stopShortcutAndStopAndExitStopTracking() {
        login();
        // An intent with this action makes the activity stop tracking and finish without showing
        // anything.
        CellTrackerActivity main = startMain(new Intent("com.example.celltracker.STOP_SERVICE"));
        assertTrue(main.isFinishing());
        assertTrackingStopped();

        main = startMain(null);
        // The stop-and-exit menu entry does the same from an open screen.
        click(main, R.id.menuStoppExit);
        assertTrue(main.isFinishing());
        assertTrackingStopped();
    }

    @Test
    public void shareHidesWithoutLocationAndSharesTextOrGeoUri() {
        login();
        CellTrackerActivity main = startMain(null);
        Menu share = menu(main).findItem(R.id.menuShare).getSubMenu();
        // Without a location there is nothing to share: a toast explains and both share entries
        // stay hidden.
        click(main, R.id.menuShare);
        assertEquals(app.getString(R.string.share_no_location), ShadowToast.getTextOfLatestToast());
        assertFalse(share.findItem(R.id.menuShareText).isVisible());
        assertFalse(share.findItem(R.id.menuShareLocation).isVisible());

        // locationIntent() starts the screen with a saved location, which makes the text and geo
        // entries usable.
        main = startMain(locationIntent());
        click(main, R.id.menuShareText);
        Intent text = lastStarted();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        // The text share carries the location's title as plain text; the geo entry puts the same
        // title into the q parameter of a geo URI.
        assertEquals("Berlin", text.getStringExtra(Intent.EXTRA_TEXT));
        click(main, R.id.menuShareLocation);
        Uri geo = lastStarted().getData();
        assertEquals("geo", geo.getScheme());
        assertEquals("Berlin", geo.getQueryParameter("q"));
    }

    @Test
    public void settingsScreenStoresWhatTheMainScreenFollows() {
        login();
        click(startMain(null), R.id.menuSettings);
        assertTrue(started(SettingsActivity.class));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each checkbox is flipped from its current value, so the asserts below show the defaults:
        // start_on_app_start, offline and keep_screen_on were off, gps and night_mode were on.
        for (String key : new String[]{"start_on_app_start", "offline", "keep_screen_on", "gps", "night_mode"}) {
            CheckBoxPreference preference = (CheckBoxPreference) settings.findPreference(key);
            preference.setChecked(!preference.isChecked());
        }
        assertTrue(session.isStartOnAppStart());
        assertTrue(session.isKeepOn());
        assertFalse(session.isGps());
        assertFalse(session.isNightMode());
        assertTrue(session.isOffline());

        // A new main screen reads offline mode when it starts: the offline banner appears and the
        // location and profile views are hidden.
        CellTrackerActivity main = startMain(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.offline_mode).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.location).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.profile).getVisibility());
    }

    @Test
    public void logoutDialogFromMenuOrLoginBroadcastResetsAndOpensLogin() {
        login();
        CellTrackerActivity main = startMain(null);
        // A LOGIN broadcast asks for a new login; its receiver runs on the main looper, so the
        // looper is idled before the dialog is looked up.
        app.sendBroadcast(new Intent("com.example.celltracker.LOGIN"));
        shadowOf(main.getMainLooper()).idle();
        assertEquals(app.getString(R.string.dialog_logout),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Clearing the remembered dialog makes the next lookup refer only to the dialog the menu
        // opens.
        ShadowAlertDialog.reset();

        click(main, R.id.menuLogout);
        // Confirming logs out, opens the login screen and stops the tracking service.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(session.isLogin());
        assertTrue(started(LoginActivity.class));
        assertTrackingStopped();
    }

    @Test
    public void donateOffersTheStoreWithoutTheAppAndOpensAtOnceWithIt() {
        login();
        CellTrackerActivity main = startMain(null);
        click(main, R.id.menuDonate);
        // Without the donate package installed, a dialog offers the store and its positive button
        // opens donateUrl.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AppConstants.donateUrl, lastStarted().getDataString());

        // Reset so the assertNull below checks only the second click.
        ShadowAlertDialog.reset();
        PackageInfo donate = new PackageInfo();
        donate.packageName = AppConstants.donatePackage;
        // With the package installed, the same URL opens at once, with no dialog in between.
        shadowOf(app.getPackageManager()).installPackage(donate);
        click(main, R.id.menuDonate);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(AppConstants.donateUrl, lastStarted().getDataString());
    }

    @Test
    public void appInfoShowsTheVersionAndOpensTheWebsite() {
        login();
        CellTrackerActivity main = startMain(null);
        click(main, R.id.menuInfo);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The message holds the version name and then the version code in parentheses.
        assertEquals("Version 1.0 (1)", shadowOf(info).getMessage().toString());
        // The negative button, not the positive one, opens the website.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(AppConstants.websiteUrl, lastStarted().getDataString());
    }

    @Test
    public void contactIsDisabledWithoutMailAppAndOpensAChooserWithIt() {
        login();
        CellTrackerActivity main = startMain(null);
        // While no app resolves mailIntent, the contact entry is disabled.
        assertFalse(menu(main).findItem(R.id.menuContact).isEnabled());

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "Compose";
        // Registering a mail activity for exactly that intent is enough for the entry to become
        // enabled on the same screen.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(main.mailIntent, mailApp);
        assertTrue(menu(main).findItem(R.id.menuContact).isEnabled());
        click(main, R.id.menuContact);
        Intent chooser = lastStarted();
        // The mail intent is wrapped in a chooser; its subject is the app name followed by the
        // version name.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Cell Tracker 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void privacyPolicyOpensItsUrl() {
        login();
        click(startMain(null), R.id.menuPrivacy);
        assertEquals(AppConstants.privacyPolicyUrl, lastStarted().getDataString());
    }

    @Test
    public void locateMovesTheMapToTheSavedLocationAndALongTapExplains() {
        login();
        CellTrackerActivity main = startMain(locationIntent());
        GoogleMap map = readyMap(main);
        View locate = main.findViewById(R.id.locate);
        // A long tap only explains the button with a toast.
        locate.performLongClick();
        assertEquals(app.getString(R.string.locate_btn), ShadowToast.getTextOfLatestToast());

        // Clears any calls made while the map was set up, so the verify below counts only the move
        // caused by the tap.
        org.mockito.Mockito.clearInvocations(map);
        locate.performClick();
        verify(map).moveCamera(any());
    }

    @Test
    public void mapReadySetsUpTheMapAndDrawsTheSavedLocation() {
        login();
        // Switches the configuration to night mode so the map receives a style.
        RuntimeEnvironment.setQualifiers("+night");
        CellTrackerActivity main = startMain(locationIntent());
        GoogleMap map = readyMap(main);
        verify(map).setMyLocationEnabled(true);
        verify(map).setMapStyle(notNull());
        // The marker for the saved location has the location as title and a snippet starting with
        // LAC:.
        verify(map).addMarker(argThat(options -> "Berlin".equals(options.getTitle())
                && options.getSnippet().startsWith("LAC:")));
        assertEquals("Berlin", ((TextView) main.findViewById(R.id.text_location)).getText().toString());

        ArgumentCaptor<GoogleMap.InfoWindowAdapter> adapter = ArgumentCaptor.forClass(GoogleMap.InfoWindowAdapter.class);
        verify(map).setInfoWindowAdapter(adapter.capture());
        Marker marker = mock(Marker.class);
        when(marker.getTitle()).thenReturn("Berlin");
        when(marker.getSnippet()).thenReturn("LAC: 1");
        // Calls the adapter as the map would for a tapped marker: the inflated contents show title
        // and snippet, with the title in dark gray.
        View contents = adapter.getValue().getInfoContents(marker);
        TextView title = contents.findViewById(R.id.marker_title);
        assertEquals("Berlin", title.getText().toString());
        assertEquals(Color.DKGRAY, title.getCurrentTextColor());
        assertEquals("LAC: 1", ((TextView) contents.findViewById(R.id.marker_text)).getText().toString());
        // A null info window tells the map to keep its default frame around the contents returned
        // above.
        assertNull(adapter.getValue().getInfoWindow(marker));

        // readyMap gives the activity another map; with night_mode off it gets no style even
        // though the configuration is still night.
        setting("night_mode", false);
        verify(readyMap(main), never()).setMapStyle(any());
    }

    @Test
    public void savedInstanceStateBringsTheLocationBack() {
        login();
        ActivityController<CellTrackerActivity> controller =
                Robolectric.buildActivity(CellTrackerActivity.class, locationIntent()).setup();
        android.os.Bundle state = new android.os.Bundle();
        // The state is saved from a screen that got the location intent and restored into one
        // started without it, so the text can only come from the bundle.
        controller.saveInstanceState(state);
        CellTrackerActivity restored = Robolectric.buildActivity(CellTrackerActivity.class).setup(state).get();
        readyMap(restored);
        assertEquals("Berlin", ((TextView) restored.findViewById(R.id.text_location)).getText().toString());
    }
}

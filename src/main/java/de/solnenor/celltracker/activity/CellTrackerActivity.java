/*
 * Runs the app's main screen: it sends users who are not logged in to LoginActivity, starts and
 * stops CellUpdateService, and shows the latest cell location as text and as one marker on a
 * Google map. It also shows a profile from the server and offers an upload through SyncService.
 * The map arrives asynchronously in onMapReady, so showLocation and moveCameraTo do nothing until
 * then, and onMapReady replays savedLocation. Menu item fields stay null until onCreateOptionsMenu
 * runs, so every helper checks them. The four broadcast receivers are registered in onResume and
 * unregistered in onPause, guarded by receiversRegistered, so service updates reach the screen
 * only while it is in the foreground.
 */
package de.solnenor.celltracker.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import base.BaseActivity;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.db.CellCache;
import app.prefs.AppConstants;
import app.prefs.AppUtils;
import app.prefs.NetworkClient;
import app.prefs.PrefsStore;

import de.solnenor.celltracker.CellTrackerApplication;
import de.solnenor.celltracker.R;
import de.solnenor.celltracker.service.CellUpdateService;
import de.solnenor.celltracker.service.SyncService;

import location.CellLocation2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The main Activity for the Cell Location Tracker
 * app. This Activity offers these functions:
 * a) requesting user's permissions
 * b) starting and stopping the tracking service
 * c) showing the current position on a map
 */
public class CellTrackerActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Preferences for login state, credentials, display name, the setting flags (gps, offline,
     * keep screen on, night mode, start on app start) and the cached profile numbers.
     */
    private PrefsStore session;
    /**
     * Local cache of collected cells; its getCellCount result decides whether the upload menu item
     * and the snackbar appear.
     */
    private CellCache cellStore;

    private TextView locationText;
    private TextView profileText;
    private TextView offlineModeText;

    /**
     * Null until onMapReady assigns it; showLocation, moveCameraTo and updateLocationUpdates all
     * return early or skip the map while it is null.
     */
    private GoogleMap googleMap;
    /**
     * True only after the night map style was loaded successfully; the info window adapter reads
     * it to switch the marker text to dark gray.
     */
    private boolean mapStyled = false;
    /**
     * Limits the runtime permission request in checkPermissions to once per activity instance,
     * because onResume and onRequestPermissionsResult both call checkPermissions again.
     */
    private boolean permissionsRequested = false;

    /**
     * Location currently shown. It is set from saved state, the launch intent, location broadcasts
     * or the application's lastCellLocation, and stopTracking clears it. Sharing and the locate
     * button do nothing while it is null.
     */
    private CellLocation2 savedLocation;
    /**
     * The single marker on the map: showLocation creates it on the first call and only moves and
     * retitles it afterwards; stopTracking and refreshServiceButton remove it.
     */
    private Marker locationMarker;

    /**
     * These stay null until onCreateOptionsMenu inflates the menu, which can happen after onCreate
     * and onResume have already run.
     */
    private MenuItem startMenuItem;
    private MenuItem uploadMenuItem;
    private MenuItem shareMenuItem;

    private LinearLayout mainLayout;
    private LinearLayout locationLayout;

    /**
     * Each filter and receiver pair is built in onCreate and registered in onResume, one action
     * per receiver.
     */
    private IntentFilter stopFilter;
    private StopServiceReceiver stopReceiver;
    private IntentFilter updateFilter;
    private UpdateReceiver updateReceiver;
    private IntentFilter locationFilter;
    private LocationUpdateReceiver locationReceiver;
    private IntentFilter loginFilter;
    private LoginReceiver loginReceiver;
    /**
     * Last read number of cells not yet uploaded; it is refreshed from cellStore before each use
     * in the upload title and the snackbar text.
     */
    private long pendingCount;

    // runtime permissions exist from API 23 on
    public static boolean isRuntimePermissionSupported() {
        // API 23 introduced runtime permissions; below it, permissions are granted at install, so
        // the permission helpers treat them as held.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // contact intent
    final Intent mailIntent = new Intent(Intent.ACTION_SENDTO,
            Uri.fromParts("mailto", AppConstants.contactEmail, null));

    // shortcut manager (Android API 25)
    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private ShortcutManager shortcutManager;

    /**
     * shortcutManager and stopShortcut are assigned only on API 25 and above; every use sits
     * behind the same version check, because both stay null on older devices.
     */
    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private ShortcutInfo stopShortcut;
    /**
     * Kept so onResume can hide or show the map view for offline mode.
     */
    private MapFragment mapFragment;

    /**
     * Sets up in this order: session and cell store first, because later steps read them; the
     * login check; the stop shortcut; handling of a stop launch; the layout and the async map
     * request; views and receivers; then the location from saved state or the intent.
     */
    @SuppressLint("NonConstantResourceId")

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new PrefsStore(this.getApplicationContext());

        cellStore = CellCache.getInstance(this.getApplicationContext());
        // Initial count only; updateUploadMenu and showUploadSnackbar re-read it later.
        pendingCount = cellStore.getCellCount();

        // initialize App
        if (!session.isLogin()) {
            // finish() only schedules closing, so the rest of onCreate still runs and the fields
            // are set before the activity goes away.
            finish();
            startActivityForResult(
                    new Intent(this.getApplicationContext(), LoginActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS),
                    LoginActivity.requestCodeLogin);
        }

        // launcher shortcut
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            shortcutManager = getSystemService(ShortcutManager.class);

            // The shortcut carries the same stop action that is handled just below, so tapping it
            // opens this activity only to stop the service. startTracking publishes it, and
            // stopTracking and refreshServiceButton remove it.
            stopShortcut = new ShortcutInfo.Builder(this.getApplication(), "stopp")
                    .setShortLabel(getString(R.string.stop_service))
                    .setLongLabel(getString(R.string.stop_service))
                    .setIcon(Icon.createWithResource(getApplicationContext(), R.mipmap.ic_stopp))
                    .setIntent(new Intent(getApplicationContext(), CellTrackerActivity.class)
                            .setAction("com.example.celltracker.STOP_SERVICE")
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    .build();
        }

        Intent intent = getIntent();
        // A plain launcher start has a null action, hence both checks; a stop launch stops the
        // service and closes the screen.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("com.example.celltracker.STOP_SERVICE")) {
                stopTracking();
                finish();
            }
        }

        setContentView(R.layout.activity_main);

        mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        // Returns at once; onMapReady follows later, so until then googleMap is null and the
        // location calls below only set fields and text state.
        mapFragment.getMapAsync(this);

        mainLayout = findViewById(R.id.main);
        locationLayout = findViewById(R.id.location);
        locationText = findViewById(R.id.text_location);
        profileText = findViewById(R.id.profile);
        profileText.setText("");
        offlineModeText = findViewById(R.id.offline_mode);

        final Button locateButton = findViewById(R.id.locate);
        locateButton.setOnClickListener(this::onLocateClick);
        locateButton.setOnLongClickListener(this::onLocateLongClick);

        // Built here but registered only between onResume and onPause.
        stopReceiver = new StopServiceReceiver();
        stopFilter = new IntentFilter("com.example.celltracker.STOP_SERVICE");
        updateReceiver = new UpdateReceiver();
        updateFilter = new IntentFilter("com.example.celltracker.UPDATE");
        locationReceiver = new LocationUpdateReceiver();
        locationFilter = new IntentFilter("com.example.celltracker.UPDATE_LOCATION");
        loginReceiver = new LoginReceiver();
        loginFilter = new IntentFilter("com.example.celltracker.LOGIN");

        // "saved" is written only when onSaveInstanceState had a location, so a bundle without it
        // leaves savedLocation untouched.
        if (savedInstanceState != null && savedInstanceState.getBoolean("saved")) {
            restoreSavedLocation(savedInstanceState);
        }

        intent = getIntent();
        // Only the presence of the "location" key is checked; coordinates come from "lat" and
        // "lng" with 0 as the default, and the address may be null. This runs after the
        // saved-state restore, so the intent's location replaces it.
        if (intent != null && intent.hasExtra("location")) {
            double lat = intent.getDoubleExtra("lat", 0);
            double lon = intent.getDoubleExtra("lng", 0);
            String address = intent.getStringExtra("address");
            savedLocation
                    = new CellLocation2(lat, lon, address);
            showLocation(savedLocation);
            moveCameraTo(savedLocation.getLatLng());
            updateShareMenu();
        }

        // The title reads as the display-name label, a colon, then the user's name from the
        // session.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.displayname) + ": " + session.getDisplayName());
        }
        updateProfile();
    }

    /**
     * Keeps references to the start, upload and share items so later events can update them, and
     * sets the start item to stop or play by asking whether CellUpdateService is running right
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        startMenuItem = menu.findItem(R.id.menuStart);

        uploadMenuItem = menu.findItem(R.id.menuUpload);
        shareMenuItem = menu.findItem(R.id.menuShare);
        MenuItem contactItem = menu.findItem(R.id.menuContact);

        if (CellTrackerApplication.isServiceRunning(getApplicationContext(), CellUpdateService.class)) {
            startMenuItem.setIcon(R.mipmap.ic_media_stop);
            startMenuItem.setTitle(getString(R.string.stop_service));
        } else {
            startMenuItem.setIcon(R.mipmap.ic_media_play);
            startMenuItem.setTitle(getString(R.string.start_service));
        }

        // MATCH_DEFAULT_ONLY lists only apps that accept this implicit intent; an empty list
        // disables Contact, and the click handler checks isEnabled again.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(mailIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() == 0) { // is there an activity to be found that can handle sending an e-mail?
            contactItem.setEnabled(false);
        }
        updateUploadMenu(); // activate/disable menu item based on cells to be transferred
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every branch returns true, unknown ids included, so the click never reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.menuPrivacy:
                i = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(AppConstants.privacyPolicyUrl));
                startActivity(i);
                return true;
            case R.id.menuShareText:
                shareLocationAsText();
                return true;
            case R.id.menuShareLocation:
                shareLocationAsGeo();
                return true;
            case R.id.menuSettings:
                i = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(i);
                return true;
            case R.id.menuLogout:
                showLogoutDialog();
                return true;
            case R.id.menuDonate:
                showDonateDialog();
                return true;
            case R.id.menuInfo:
                showAppInfo();
                return true;
            case R.id.menuContact:
                if (item.isEnabled()) {
                    try {
                        PackageInfo packageInfo =
                                getPackageManager().getPackageInfo(getPackageName(), 0);
                        // The subject is the app name plus versionName; putExtra on the shared
                        // field replaces the subject on each click. A failure in getPackageInfo or
                        // startActivity is only printed.
                        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + packageInfo.versionName);
                        startActivity(Intent.createChooser(mailIntent, getText(R.string.contact)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            case R.id.menuShare:
                // This item only toggles the two submenu entries: they are hidden, with a toast,
                // while there is no location and shown once one exists; the sharing itself runs in
                // the menuShareText and menuShareLocation cases.
                if (savedLocation == null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.share_no_location),
                            Toast.LENGTH_LONG).show();
                    try {
                        if (shareMenuItem.getSubMenu() != null) {
                            MenuItem sub = shareMenuItem.getSubMenu()
                                    .findItem(R.id.menuShareText);
                            sub.setVisible(false);
                            sub = shareMenuItem.getSubMenu()
                                    .findItem(R.id.menuShareLocation);
                            sub.setVisible(false);
                        }
                        return true;
                    } catch (Exception e) {
                        // swallow
                    }
                } else {
                    try {
                        if (shareMenuItem.getSubMenu() != null) {
                            MenuItem sub = shareMenuItem.getSubMenu()
                                    .findItem(R.id.menuShareText);
                            sub.setVisible(true);
                            sub = shareMenuItem.getSubMenu()
                                    .findItem(R.id.menuShareLocation);
                            sub.setVisible(true);
                        }
                        return true;
                    } catch (Exception e) {
                        // swallow
                    }
                }
                return true;
            case R.id.menuStart:
                // Toggles by the service state at click time, not by the item's current title.
                if (!CellTrackerApplication.isServiceRunning(getApplicationContext(), CellUpdateService.class)) {
                    startTracking();
                } else {
                    stopTracking();
                }
                return true;
            case R.id.menuStoppExit:
                stopTracking();
                finish();
                return true;
            case R.id.menuUpload:
                // A sync already in progress is left alone. From API 26 on, a service started
                // while the app may be in the background must be started with
                // startForegroundService.
                if (!CellTrackerApplication.isServiceRunning(getApplicationContext(), SyncService.class)) {
                    i = new Intent(this.getApplicationContext(), SyncService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(i);
                    } else {
                        startService(i);
                    }
                }
                return true;
            default:
        }
        return true;
    }

    /**
     * Reverses onResume: clears the application's active flag, unregisters receivers and turns off
     * the map's my-location layer.
     */
    @Override
    protected void onPause() {
        super.onPause();

        CellTrackerApplication.deactivate();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the flag keeps this in step with onResume.
        if (receiversRegistered) {
            unregisterReceiver(stopReceiver);
            unregisterReceiver(updateReceiver);
            unregisterReceiver(locationReceiver);
            unregisterReceiver(loginReceiver);
            receiversRegistered = false;
        }

        updateLocationUpdates(false);
    }

    /**
     * True from the registration in onResume until onPause unregisters the receivers.
     */
    private boolean receiversRegistered = false;

    /**
     * Handles results for both request codes, 100 from checkPermissions and 251 from
     * requestBackgroundLocation. On API 29 and above, once fine location is granted but background
     * is not, the background dialog appears. checkPermissions then updates the start item without
     * asking again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && hasFineLocationPermission(this)
                && !hasBackgroundLocation()) {
            showBackgroundLocationDialog();
        }
        checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();

        CellTrackerApplication.activate();

        // Same login guard as onCreate; the rest of onResume still runs after finish().
        if (!session.isLogin()) {
            finish();
            startActivity(new Intent(getApplicationContext(), LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
        }

        // With start on app start set, every resume calls startTracking, which may show the
        // background-location dialog instead of starting.
        if (session.isStartOnAppStart()) {
            startTracking();
        } else {
            refreshServiceButton();
        }

        // In offline mode the map view, location row and profile are hidden and the offline notice
        // is shown; getView is null until the fragment has created its view.
        if (session.isOffline()) {
            if (mapFragment.getView() != null) {
                mapFragment.getView().setVisibility(View.GONE);
            }
            locationLayout.setVisibility(View.GONE);
            offlineModeText.setVisibility(View.VISIBLE);
            profileText.setVisibility(View.GONE);

        } else {
            if (mapFragment.getView() != null) {
                mapFragment.getView().setVisibility(View.VISIBLE);
            }
            locationLayout.setVisibility(View.VISIBLE);
            offlineModeText.setVisibility(View.GONE);
            profileText.setVisibility(View.VISIBLE);
        }
        updateProfile(); // get newest profile. do not get it when in offline mode.
        checkPermissions();

        // Falls back to the location the application kept, so a cell found while this screen was
        // gone is shown on return.
        if (savedLocation == null) {
            savedLocation = CellTrackerApplication.lastCellLocation;
        }
        if (savedLocation != null) {
            showLocation(savedLocation);
            moveCameraTo(savedLocation.getLatLng());
        }
        updateShareMenu();

        // The keep-screen-on flag is touched only when that setting is on; with the setting off,
        // the window flags stay as they are.
        if (CellTrackerApplication.isServiceRunning(getApplicationContext(), CellUpdateService.class)) {
            // check window flags
            if (session.isKeepOn()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            if (session.isKeepOn()) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        updateLocationUpdates(session.isGps());
        showUploadSnackbar();
        updateUploadMenu();

        // From Android 13 the export flag can be passed; RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps from reaching these receivers.
        if (!receiversRegistered) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(stopReceiver, stopFilter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(stopReceiver, stopFilter);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(updateReceiver, updateFilter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(updateReceiver, updateFilter);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(locationReceiver, locationFilter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(locationReceiver, locationFilter);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(loginReceiver, loginFilter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(loginReceiver, loginFilter);
            }
            receiversRegistered = true;
        }
    }

    /**
     * Stores the shown location and the "saved" marker only when one exists; onCreate passes them
     * to restoreSavedLocation.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);


        if (savedLocation != null) {
            savedInstanceState.putDouble("lat", savedLocation.getLatitude());
            savedInstanceState.putDouble("lng", savedLocation.getLongitude());
            savedInstanceState.putString("address", savedLocation.getAddress());
            savedInstanceState.putBoolean("saved", true);
        }
    }

    /**
     * Turns the my-location layer on only with fine or coarse permission, GPS on and not offline.
     * It sets UI controls, applies the night style when both system night mode and the user
     * setting are on, and installs the info window layout. Then it stores the map and replays the
     * pending location.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        if ((hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
                && session.isGps() && !session.isOffline()) {
            googleMap.setMyLocationEnabled(true);
        }

        googleMap.setTrafficEnabled(false);
        googleMap.setBuildingsEnabled(true);
        googleMap.setIndoorEnabled(true);

        googleMap.getUiSettings().setMapToolbarEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);

        try {
            // Masking uiMode keeps only the night bits, so the test equals UI_MODE_NIGHT_YES only
            // while the system is in dark mode; a style load failure is caught and leaves the
            // default style.
            int nightModeFlags =
                    getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES && session.isNightMode()) {
                // Apply night mode map style
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json));
                mapStyled = true;
            }
        } catch (Throwable ignored) {
        }

        // Returning null from getInfoWindow keeps the default frame, and getInfoContents fills it
        // from the marker layout, inflated with mainLayout for layout params but not attached.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View view = getLayoutInflater().inflate(R.layout.marker, mainLayout, false);
                TextView markerTitle = view.findViewById(R.id.marker_title);
                TextView markerText = view.findViewById(R.id.marker_text);
                if (mapStyled) { // happens when phone is on dark mode and map is styled
                    markerTitle.setTextColor(Color.DKGRAY);
                    markerText.setTextColor(Color.DKGRAY);
                }
                markerTitle.setText(marker.getTitle());
                markerText.setText(marker.getSnippet());
                return view;
            }
        });

        // Assigned only after configuration, then savedLocation is drawn, because showLocation and
        // moveCameraTo skipped it while the map was null.
        this.googleMap = googleMap;

        if (savedLocation != null) {
            showLocation(savedLocation);
            moveCameraTo(savedLocation.getLatLng());
        }
        updateShareMenu();
        // Runs after the saved-location move, so when both exist the camera ends on the device's
        // last known fix.
        if (session.isGps() && !session.isOffline()) {
            fetchLastKnownLocation();
        }
    }

    /**
     * getDouble returns 0.0 for a missing key. Called from onCreate before the map exists, so only
     * savedLocation is set here, and onResume and onMapReady draw it later.
     */
    private void restoreSavedLocation(Bundle savedInstanceState) {

        // restore location
        double lat = savedInstanceState.getDouble("lat");
        double lng = savedInstanceState.getDouble("lng");
        String address = savedInstanceState.getString("address");

        savedLocation
                = new CellLocation2(lat, lng, address);
        showLocation(savedLocation);
        moveCameraTo(savedLocation.getLatLng());
        updateShareMenu();
    }

    /**
     * Toggles only the map's blue-dot layer and registers no location requests; in offline mode
     * with a map present it leaves the layer as it is.
     */
    @SuppressLint("MissingPermission")
    private void updateLocationUpdates(boolean enable) {

        if (session.isOffline() && googleMap != null) {
            return;
        }

        if ((hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))) {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(enable);
            }
        }
    }

    /**
     * Builds a geo-scheme URI with the coordinates as the path and the address as the q parameter,
     * then opens it; the catch covers having no app that can view it.
     */
    private void shareLocationAsGeo() {
        if (savedLocation == null) {
            return;
        }
        try {
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme("geo")
                    .appendPath(savedLocation.getLatitude() + "," + savedLocation.getLongitude())
                    .appendQueryParameter("q", savedLocation.getAddress());
            Uri geoUri = Uri.parse(uriBuilder.build().toString());
            Intent i = new Intent(Intent.ACTION_VIEW, geoUri);
            startActivity(i);
        } catch (Exception e) {
            // no application installed (emulator)
        }
    }

    /**
     * Sends only the address as plain text with no chooser; without a receiving app startActivity
     * throws and the catch ignores it.
     */
    private void shareLocationAsText() {
        if (savedLocation == null) {
            return;
        }
        try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_TEXT, savedLocation.getAddress());
            i.setType("text/plain");
            startActivity(i);
        } catch (Exception e) {
            // no application installed (emulator)
        }
    }

    /**
     * Uses the best enabled provider under empty Criteria and its cached last fix only; a missing
     * manager, provider or fix leaves the camera where it is, and a missing permission surfaces as
     * SecurityException.
     */
    private void fetchLastKnownLocation() {
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return;
            }

            Criteria criteria = new Criteria();
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider == null) {
                return;
            }
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                moveCameraTo(new LatLng(location.getLatitude(), location.getLongitude()));
            }

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // swallow other exceptions on main thread
        }
    }

    /**
     * API 26 and above need startForegroundService to start a service from here.
     */
    private void startCellService() {
        final Intent intent = new Intent(getApplicationContext(), CellUpdateService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Refreshes the profile first, then acts only when logged in. On API 29 and above, without
     * background location it shows the explaining dialog and returns without starting. Otherwise
     * it starts the service, sets keep-screen-on, flips the menu item to stop and publishes the
     * stop shortcut.
     */
    private void startTracking() {

        updateProfile(); // get new position numbers

        // check account
        if (session.isLogin()) {

            if (!hasBackgroundLocation()) {
                showBackgroundLocationDialog();
                return;
            }

            startCellService();

            if (session.isKeepOn()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            if (startMenuItem != null) {
                startMenuItem.setEnabled(true);
                startMenuItem.setIcon(R.mipmap.ic_media_stop);
                startMenuItem.setTitle(getString(R.string.stop_service));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                shortcutManager.setDynamicShortcuts(Collections.singletonList(stopShortcut));
            }
        }
    }

    /**
     * Stops the service and clears everything that shows a location. This can run from onCreate
     * before the layout exists (the stop shortcut), so locationText and the menu item may still be
     * null.
     */
    private void stopTracking() {

        final Intent intent = new Intent(getApplicationContext(), CellUpdateService.class);
        stopService(intent);

        if (session != null && session.isKeepOn()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // a last cell should not display after stopping the service
        if (locationText != null) {
            locationText.setText("");
        }

        if (locationMarker != null) {
            locationMarker.remove();
            locationMarker = null;
        }

        // With savedLocation cleared, the next onResume falls back to the application's
        // lastCellLocation.
        if (savedLocation != null) {
            savedLocation = null;
        }

        if (startMenuItem != null) {
            startMenuItem.setEnabled(true);
            startMenuItem.setIcon(R.mipmap.ic_media_play);
            startMenuItem.setTitle(getString(R.string.start_service));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    /**
     * Syncs the start item with the service state. When the service has stopped it clears the
     * text, marker and shortcuts, but unlike stopTracking it keeps savedLocation. Without an
     * inflated menu it does nothing.
     */
    private void refreshServiceButton() {
        if (startMenuItem != null) {
            startMenuItem.setEnabled(true);
            if (CellTrackerApplication.isServiceRunning(getApplicationContext(), CellUpdateService.class)) {
                startMenuItem.setIcon(R.mipmap.ic_media_stop);
                startMenuItem.setTitle(getString(R.string.stop_service));
            } else {
                startMenuItem.setIcon(R.mipmap.ic_media_play);
                startMenuItem.setTitle(getString(R.string.start_service));
                locationText.setText("");
                if (locationMarker != null) {
                    locationMarker.remove();
                    locationMarker = null;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    shortcutManager.removeAllDynamicShortcuts();
                }
            }
        }
    }

    /**
     * Shows the cached profile from the session at once, then starts a ProfileTask to replace it
     * with server data; offline mode skips both. Each call starts a new task.
     */
    private void updateProfile() {
        if (!session.isOffline() && profileText != null) {
            // from local account
            profileText.setText(
                    buildProfileText(session.getCreatedDate(), session.getPos(),
                            session.getCount(), session.getCells()));
            // async fetch fresh data
            new ProfileTask(this).execute();
        }
    }

    /**
     * doInBackground runs fetchProfile on a worker thread and onPostExecute runs applyProfile on
     * the main thread. The WeakReference lets a closed activity be collected, and both steps stop
     * when it is gone.
     */
    private static class ProfileTask extends AsyncTask<Void, Integer, JSONObject> {

        private final WeakReference<CellTrackerActivity> activityRef;

        protected JSONObject fetchProfile(Void... params) {
            CellTrackerActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            // Sends the stored email, password and the profile task; execute blocks this worker
            // thread and returns the response body, or null.
            NetworkClient client = new NetworkClient(activity);
            client.putString("email", activity.session.getEmail());
            client.putString("password", activity.session.getPassword());
            client.putString("task", "profile");

            String result = client.execute(); // runs the server request

            if (result != null) {
                try {
                    return new JSONObject(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Expects a success flag plus a data object with createdDate, pos, count and cells. The
         * session setters run only after all four values parse, so a partial response leaves the
         * stored profile unchanged. The text and title update only when success is true.
         */
        protected void applyProfile(JSONObject result) {

            CellTrackerActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (result == null) {
                return;
            }

            boolean success = false;
            String createdDate = "";
            int pos = 0;
            int count = 0;
            int cells = 0;

            try {
                success = result.getBoolean("success");
                JSONObject data = result.getJSONObject("data");

                createdDate = data.getString("createdDate");
                pos = data.getInt("pos");
                count = data.getInt("count");
                cells = data.getInt("cells");

                activity.session.setCreatedDate(createdDate);
                activity.session.setPos(pos);
                activity.session.setCount(count);
                activity.session.setCells(cells);

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (success) {
                activity.profileText.setText(
                        activity.buildProfileText(createdDate, pos, count, cells));
                if (activity.getSupportActionBar() != null) {
                    //noinspection ConstantConditions
                    activity.getSupportActionBar().setTitle(activity.getString(R.string.displayname)
                            + ": " + activity.session.getDisplayName());
                }
            }
        }

        ProfileTask(CellTrackerActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return fetchProfile(params);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            applyProfile(result);
        }
    }

    /**
     * Builds three HTML lines with bold labels: registered date, collected cells and position as
     * pos/count, so pos 3 of count 120 shows "3/120". API 24 and above use the
     * FROM_HTML_MODE_LEGACY overload, older versions the one-argument form.
     */
    private Spanned buildProfileText(String createdDate, int pos, int count, int cells) {
        StringBuilder builder = new StringBuilder();
        builder.append("<b>").append(getString(R.string.registeredDate))
                .append(":</b> ").append(createdDate);
        builder.append("<br>");
        builder.append("<b>").append(getString(R.string.collectedCells))
                .append(":</b> ").append(cells);
        builder.append("<br>");
        builder.append("<b>").append(getString(R.string.position))
                .append(":</b> ").append(pos).append("/").append(count);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(builder.toString(), Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(builder.toString());
    }

    /**
     * The item is enabled and visible only while cells are pending; with 5 pending, the title is
     * the upload_cells format filled with 5. It returns before reading the count if the menu is
     * not inflated yet.
     */
    private void updateUploadMenu() {
        if (uploadMenuItem == null) {
            return;
        }
        pendingCount = cellStore.getCellCount();
        uploadMenuItem.setEnabled(pendingCount > 0);
        uploadMenuItem.setVisible(pendingCount > 0);
        if (pendingCount > 0) {
            uploadMenuItem.setTitle(String.format(
                    getString(R.string.upload_cells), pendingCount));
        }
    }


    /**
     * Only ever enables; the share handler hides the submenu entries when there is no location.
     */
    private void updateShareMenu() {
        if (savedLocation != null && shareMenuItem != null) {
            shareMenuItem.setEnabled(true);
        }
    }

    /**
     * Jumps without animation to the target at zoom 14, leaving bearing and tilt at their
     * defaults.
     */
    private void moveCameraTo(LatLng location) {
        if (googleMap == null) {
            return;
        }
        CameraUpdate cameraUpdate = CameraUpdateFactory
                .newCameraPosition(new CameraPosition.Builder()
                        .target(location)
                        .zoom(14)
                        .build()
                );
        googleMap.moveCamera(cameraUpdate);
    }

    /**
     * Needs the map; without it neither the text nor the marker changes. With GPS on it appends
     * the distance to the device's last fix: dist stays 0 when either point is null and then adds
     * nothing. 850 m uses the metre format, and 2350 m becomes 2.35 for the kilometre format.
     */
    private void showLocation(CellLocation2 location) {

        if (googleMap == null) {
            return;
        }

        String text = location.getAddress();
        LatLng curLocation;

        if (session.isGps()) {
            curLocation = getLastLocation();
            LatLng newLocation = location.getLatLng();
            float dist = 0;

            if (curLocation != null && newLocation != null) {
                dist = AppUtils.distanceMeters(curLocation, newLocation);
            }

            if (dist > 0) {
                String distance;
                if (dist < 1000) {
                    distance = String.format(Locale.getDefault(),
                            getString(R.string.distance_m), dist);
                } else {
                    distance = String.format(Locale.getDefault(),
                            getString(R.string.distance_km), dist / 1000f);
                }

                text += " " + distance;
            }
        }
        locationText.setText(text);

        // LAC and CID come from the application's current values at call time, not from the
        // location being shown.
        String snippet = getString(R.string.lac) + " " + CellTrackerApplication.lac + "\n";
        snippet += getString(R.string.cid) + " " + CellTrackerApplication.cid + "\n";

        if (locationMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(location.getLatLng())
                    .title(location.getAddress())
                    .snippet(snippet)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker));

            locationMarker = googleMap.addMarker(markerOptions);
        } else {
            locationMarker.setPosition(location.getLatLng());
            locationMarker.setTitle(location.getAddress());
            locationMarker.setSnippet(snippet);
        }
    }

    /**
     * Refreshes pendingCount, then offers an upload only when a network is available and cells are
     * pending; the action button runs uploadCells.
     */
    private void showUploadSnackbar() {

        pendingCount = cellStore.getCellCount();
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            return;
        }

        if (cellStore.getCellCount() > 0) { // we are online; we have cells
            Snackbar.make(mainLayout,
                            String.format(getString(R.string.not_transfered_snackbar), pendingCount),
                            Snackbar.LENGTH_LONG)
                    .setAction(R.string.not_transfered_snackbar_action_upload, this::uploadCells)
                    .show();
        }
    }

    /**
     * Same start logic as the upload menu item: no second sync while one is running, and
     * foreground start from API 26.
     */
    private void uploadCells(View view) {

        if (!CellTrackerApplication.isServiceRunning(getApplicationContext(), SyncService.class)) {
            Intent i = new Intent(this.getApplicationContext(), SyncService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(i);
            } else {
                startService(i);
            }
        }
    }

    /**
     * Static and shaped like DialogInterface.OnClickListener so it can be passed as a method
     * reference.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Parameters exist only to match DialogInterface.OnClickListener; either button using it opens
     * the website.
     */
    private void openWebsite(DialogInterface dialog, int id) {
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(AppConstants.websiteUrl)));
    }

    /**
     * Shows versionName and the integer versionCode; if the package lookup fails the exception is
     * printed and no dialog appears.
     */
    private void showAppInfo() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            String message = getString(R.string.version) + " "
                    + packageInfo.versionName + " (" + packageInfo.versionCode + ")";
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle(getString(R.string.app_name))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, CellTrackerActivity::dismissDialog)
                    .setNegativeButton(R.string.website, this::openWebsite)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so other code can test any activity; below API 23 it returns true because permissions
     * come with the install.
     */
    static boolean hasFineLocationPermission(Activity activity) {
        if (!isRuntimePermissionSupported()) {
            return true;
        }
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 29 there is no separate background permission, so it returns true.
     */
    private boolean hasBackgroundLocation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        return checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager
                .PERMISSION_GRANTED;
    }

    /**
     * Both buttons share one listener; onLogoutConfirmed acts only on the positive button.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener dialogClickListener =
                this::onLogoutConfirmed;
        builder.setMessage(getText(R.string.dialog_logout))
                .setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes),
                        dialogClickListener)
                .setNegativeButton(getText(android.R.string.no),
                        dialogClickListener)
                .show();
    }

    /**
     * Opens the donation page directly when the donate app is installed; otherwise it first asks
     * whether to download it.
     */
    private void showDonateDialog() {
        if (!AppUtils.isDonateAppInstalled(getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            DialogInterface.OnClickListener dialogClickListener =
                    this::onDonateDialogClick;
            builder.setTitle(R.string.download_donate)
                    .setPositiveButton(getText(android.R.string.yes),
                            dialogClickListener)
                    .setNegativeButton(getText(android.R.string.no),
                            dialogClickListener)
                    .show();
        } else {
            AppUtils.openDonatePage(getApplicationContext());
        }
    }

    /**
     * Location counts as granted with either fine or coarse; if neither is held, both are
     * requested together, along with phone state if that is missing. The start item is disabled
     * without location and otherwise mirrors the service state. Request code 100 returns to
     * onRequestPermissionsResult.
     */
    @SuppressLint("InlinedApi")
    private void checkPermissions() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return; //  Permissions are automatically granted when installed
        }
        boolean hasLocationPermission = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean hasPhonePermission = hasPermission(Manifest.permission.READ_PHONE_STATE);

        List<String> missingPermissions = new ArrayList<>();
        if (!hasPhonePermission) {
            missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!hasLocationPermission) {
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // disable menu item to confirm missing permissions
        if (!hasLocationPermission) {
            if (startMenuItem != null) {
                startMenuItem.setEnabled(false);
                startMenuItem.setIcon(R.mipmap.ic_media_play);
                startMenuItem.setTitle(getString(R.string.start_service));
            }
        }
        if (hasLocationPermission) {
            if (startMenuItem != null) {
                startMenuItem.setEnabled(true);
                if (CellTrackerApplication.isServiceRunning(getApplicationContext(), CellUpdateService.class)) {
                    startMenuItem.setIcon(R.mipmap.ic_media_stop);
                    startMenuItem.setTitle(getString(R.string.stop_service));
                } else {
                    startMenuItem.setIcon(R.mipmap.ic_media_play);
                    startMenuItem.setTitle(getString(R.string.start_service));
                }
            }
        }

        // Asked once per screen: the result and the resume after it must not ask again after a
        // denial.
        if (!missingPermissions.isEmpty() && !permissionsRequested) {
            permissionsRequested = true;
            requestPermissions(missingPermissions.toArray(new String[0]), 100);
        }
    }

    /**
     * Returns null without a location permission, without an enabled provider or without a cached
     * fix. getBestProvider runs before the permission check since it needs no permission; the
     * manager is not null-checked here.
     */
    private LatLng getLastLocation() {

        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        String bestProvider = locationManager.getBestProvider(criteria, true);

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        if (bestProvider == null) {
            return null;
        }

        Location location = locationManager.getLastKnownLocation(bestProvider);
        if (location == null) {
            return null;
        }
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * The negative button needs no action because the dialog closes itself after any button click.
     */
    private void onDonateDialogClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                AppUtils.openDonatePage(getApplicationContext());
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }

    /**
     * The session is reset before stopTracking and the login screen, so isLogin is false
     * afterwards and the login check in onResume closes this screen when the user returns.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            session.reset();
            stopTracking();
            final Intent intent = new Intent(getApplicationContext(), LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        }
        dialog.dismiss();
    }

    // click events
    private void onLocateClick(View view) {
        // Recenters only on the stored location, not on the device.
        if (savedLocation != null) {
            moveCameraTo(savedLocation.getLatLng());
        }
    }

    /**
     * Returning true consumes the long press, so no normal click follows the hint toast.
     */
    private boolean onLocateLongClick(View view) {
        Toast.makeText(this.getApplicationContext(), getString(R.string.locate_btn), Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Accept requests the background permission; any other button only closes the dialog.
     */
    private void onBackgroundLocationDialogClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            requestBackgroundLocation();
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Resyncs the start item with the service, which also clears the shown location once the
     * service has stopped.
     */
    protected class StopServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            refreshServiceButton();
        }
    }

    /**
     * Refreshes the upload count and share state; exceptions are swallowed because the menu may be
     * only partly built.
     */
    protected class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            try {
                updateUploadMenu(); // the toolbar may not be shown but we had an update
                updateShareMenu();
            } catch (Exception e) {
                // swallow
            }
        }
    }

    /**
     * Missing coordinates default to 0, and a position is applied only when both are non-zero, so
     * any coordinate exactly 0 is treated as missing. The upload count is refreshed either way.
     */
    protected class LocationUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            try {
                String address = broadcastIntent.getStringExtra("address");
                double lat = broadcastIntent.getDoubleExtra("lat", 0);
                double lon = broadcastIntent.getDoubleExtra("lng", 0);

                if (lat != 0 && lon != 0) {
                    savedLocation
                            = new CellLocation2(lat, lon, address);
                    showLocation(savedLocation);
                    moveCameraTo(savedLocation.getLatLng());
                    updateShareMenu();
                }
                updateUploadMenu(); // to renew upload button at number of pending cells
            } catch (Exception e) {
                // swallow
            }
        }
    }

    /**
     * Reacts to the login broadcast by offering logout.
     */
    protected class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            showLogoutDialog();
        }
    }

    /**
     * Request code 251; the result comes back to onRequestPermissionsResult, which then reruns
     * checkPermissions.
     */
    private void requestBackgroundLocation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                251);

    }

    /**
     * Explains why background location is needed before asking, only on API 29 and above and only
     * while it is still missing.
     */
    private void showBackgroundLocationDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        if (!hasBackgroundLocation()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            DialogInterface.OnClickListener dialogClickListener =
                    this::onBackgroundLocationDialogClick;
            builder.setMessage(getText(R.string.intro_background_location))
                    .setTitle(R.string.app_name)
                    .setPositiveButton(getText(R.string.accept),
                            dialogClickListener)
                    .setNegativeButton(getText(android.R.string.no),
                            dialogClickListener)
                    .show();
        }
    }
}

/*
 * Runs the app once under Robolectric, outside the normal test suite, and prints what the first
 * real screen shows. It points the app at the server given by the server system property and
 * launches the main screen with a launcher intent. If the main screen finished itself, it builds
 * the explicit screen that was started instead. Visible views are then walked depth-first, and
 * each text is printed.
 */
package de.solnenor.celltracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.PrefsStore;
import de.solnenor.celltracker.activity.CellTrackerActivity;

/**
 * Starts the app as its launcher icon would, with Robolectric as the Android host, against the
 * server at -Dserver=URL, and prints the screen that shows. Not named *Test, so the test run skips
 * it; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Without -Dserver the property is null, and putString with null removes the key, so the
        // built-in server address applies.
        new PrefsStore(RuntimeEnvironment.getApplication()).setServerUrl(System.getProperty("server"));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(CellTrackerActivity.class, launch).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Skips every implicit intent and stops at the first explicit one, or at null.
        while (next != null && next.getComponent() == null) { // the permission request
            next = shadowOf(activity).getNextStartedActivity();
        }
        // Only a finishing main screen is replaced; otherwise the main screen itself is printed.
        if (activity.isFinishing() && next != null) {
            Class<? extends Activity> screen =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, next).setup().get();
        }
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.println("Title: " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons are TextViews too, so their labels print. Empty fields show their hint in
            // brackets, so an empty form still lists its fields.
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

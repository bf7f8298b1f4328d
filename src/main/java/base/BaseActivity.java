/*
 * Common parent of the screens; hasPermission is true only while the permission is currently
 * granted.
 */
package base;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * Base class of the app's screens.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }
}

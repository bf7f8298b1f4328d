/*
 * Reads email and password and posts them with task=login on a background task. If the server
 * replies with success and a data object, it saves the session and replaces itself with the main
 * screen. Any other outcome shows a toast and leaves the form as it is.
 */
package de.solnenor.celltracker.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

import app.prefs.NetworkClient;
import app.prefs.PrefsStore;
import base.BaseActivity;
import de.solnenor.celltracker.R;

/**
 * The login screen: an account the server accepts is stored and the main screen opens.
 */
public class LoginActivity extends BaseActivity {

    public static final int requestCodeLogin = 1;

    private EditText emailText;
    private EditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        emailText = findViewById(R.id.email);
        passwordText = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(this::onLoginClick);
    }

    private void onLoginClick(View view) {
        // The email is trimmed; the password is passed unchanged, so surrounding spaces count.
        new LoginTask(this).execute(emailText.getText().toString().trim(),
                passwordText.getText().toString());
    }

    /**
     * Static with a weak reference, so a pending request does not keep a closed screen alive.
     * email and password are kept from the background step so onPostExecute can save them.
     */
    private static class LoginTask extends AsyncTask<String, Void, JSONObject> {

        private final WeakReference<LoginActivity> activityRef;
        private String email;
        private String password;

        LoginTask(LoginActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            LoginActivity activity = activityRef.get();
            // The screen may be gone before the task runs; returning null then skips the request.
            if (activity == null) {
                return null;
            }
            email = params[0];
            password = params[1];
            NetworkClient client = new NetworkClient(activity);
            client.putString("email", email);
            client.putString("password", password);
            client.putString("task", "login");
            return client.executeForJson();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            LoginActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // A null result covers a network failure, a non-200 answer and an answer that is not
            // JSON.
            JSONObject data = result == null ? null : result.optJSONObject("data");
            // optBoolean gives false when success is missing, so only an explicit success together
            // with a data object logs in.
            if (result != null && result.optBoolean("success") && data != null) {
                // The saved credentials are the ones that were sent; only the display name comes
                // from the answer.
                new PrefsStore(activity).login(email, password, data.optString("displayName"));
                activity.startActivity(new Intent(activity, CellTrackerActivity.class));
                // finish removes the login screen, so Back from the main screen does not return to
                // it.
                activity.finish();
            } else {
                Toast.makeText(activity, R.string.login_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}

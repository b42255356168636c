/*
 * Login screen that reads a numeric code from a PIN field and sends it to Network.login once at
 * least five characters are entered. On success it stores the code with a 24-hour expiry in
 * SharedPreferences, puts the user and project in the shared Utils fields, and replaces itself
 * with Dashboard. On failure it clears the field and shows the error. At startup a stored,
 * unexpired code is shown as a hint, and a missing or expired entry is wiped.
 */
package com.misaro.sem.Views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.misaro.sem.Models.Project;
import com.misaro.sem.Models.User;
import com.misaro.sem.Networking.Handlers.CompletionHandlerLogin;
import com.misaro.sem.Networking.Network;
import com.misaro.sem.Networking.SocketIOManager;
import com.misaro.sem.R;
import com.misaro.sem.Utils;

import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {

    /**
     * Also used as a marker: onTextChanged keeps tvError visible while its text contains this
     * prefix, so the hint survives typing.
     */
    private final String LAST_CODE_PREFIX = "Your last used code is";
    /**
     * Preference file and keys for the last successful code and its expiry time in epoch
     * milliseconds.
     */
    private final String LOGIN_CODE_PREFS = "loginCodePrefs";
    private final String CODE_PREFS_KEY = "code";
    private final String EXPIRED_DATE_PREFS_KEY = "expiredDate";

    private PinEntryEditText etPincode;
    private TextView tvError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        etPincode = findViewById(R.id.etPincode);
        etPincode.setFocusableInTouchMode(true);
        etPincode.requestFocus();
        // Asks for the soft keyboard so the user can type the code right away.
        InputMethodManager imgr =  (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(etPincode, InputMethodManager.SHOW_IMPLICIT);

        tvError = findViewById(R.id.tvError);

        // Show the last used code while it has not expired, otherwise forget it
        SharedPreferences prefs = getSharedPreferences(LOGIN_CODE_PREFS, 0);
        // Both reads default to -1, so a missing code or a missing expiry fails the check. For
        // example, an expiry saved as T+86,400,000 ms shows the hint only while the current time
        // is before that value.
        int lastLoginCode = prefs.getInt(CODE_PREFS_KEY, -1);
        if (lastLoginCode != -1 && prefs.getLong(EXPIRED_DATE_PREFS_KEY, -1) > System.currentTimeMillis()) {
            tvError.setText(LAST_CODE_PREFIX + " " + lastLoginCode);
            tvError.setVisibility(View.VISIBLE);
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            // Clears the whole preference file, dropping the code and its expiry together.
            editor.clear();
            editor.apply();
        }

        etPincode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Typing hides an earlier login error, but not the last-code hint.
                if (!tvError.getText().toString().contains(LAST_CODE_PREFIX)) {
                    tvError.setVisibility(View.INVISIBLE);

                }
                // Login fires on every change that leaves at least five characters. Both callbacks
                // clear the field, and that clearing change has length 0, so it does not log in
                // again.
                if (charSequence.length() >= 5) {
                    final int code = Integer.parseInt(charSequence.toString());
                    Network.login(code, new CompletionHandlerLogin() {
                        @Override
                        public void onSuccess(User user, Project project) {
                            // View updates are posted with runOnUiThread so that they run on the
                            // UI thread, whichever thread calls this back.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    etPincode.setText("");
                                }
                            });
                            SharedPreferences prefs = getSharedPreferences(LOGIN_CODE_PREFS, 0);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt(CODE_PREFS_KEY, code);
                            // The expiry is 24 hours from now: 24 × 3,600,000 = 86,400,000 ms
                            // added to the current time.
                            editor.putLong(EXPIRED_DATE_PREFS_KEY, System.currentTimeMillis() + TimeUnit.HOURS.toMillis(24));
                            // commit() writes synchronously, so the code and its expiry are stored
                            // before this activity finishes and Dashboard starts.
                            editor.commit();
                            // Resets the SocketIOManager instance to null before the new session's
                            // user and project are stored.
                            SocketIOManager.setInstance(null);
                            // Dashboard reads Utils.project for the Map tab title, so both fields
                            // must be set before it starts.
                            Utils.user = user;
                            Utils.project = project;
                            finish();
                            startActivity(new Intent(getApplicationContext(), Dashboard.class));
                        }

                        @Override
                        public void onFailure(String error) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Order matters here: clearing the field triggers
                                    // onTextChanged, which can hide tvError, so the error is shown
                                    // and set only afterwards.
                                    etPincode.setText("");
                                    tvError.setVisibility(View.VISIBLE);
                                    tvError.setText(error);
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }
}

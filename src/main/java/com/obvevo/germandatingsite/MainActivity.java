/*
 * Entry screen. With a stored simple_token it goes straight to the main layout and starts
 * WSService. Otherwise it shows a sign-in form that POSTs the username and password; on success it
 * saves the returned token and the name, then switches to the main layout.
 */
package com.obvevo.germandatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.EditText;

public class MainActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sharedPreferences.getString("simple_token", "").isEmpty()) {
            showMain();
            return;
        }
        setContentView(R.layout.activity_signin);
        EditText usernameEditText = findViewById(R.id.editTextUsername);
        EditText passwordEditText = findViewById(R.id.editTextPassword);

        findViewById(R.id.buttonSignIn).setOnClickListener(v -> {
            String username = usernameEditText.getText().toString();
            APIHelper.call(SimpleConstants.SIMPLE_API_MELON_SIGNIN, json -> {
                if (json == null) {
                    passwordEditText.setError("Sign-in refused");
                    return;
                }
                // The token is written before showMain starts WSService, so code that reads
                // simple_token there finds it. A reply without a token stores an empty string,
                // which still opens the main screen now but brings back the form on the next
                // launch.
                sharedPreferences.edit().putString("simple_token", json.optString("token")).putString("username", username).commit();
                showMain();
            }, "username", username, "password", passwordEditText.getText().toString());
        });
    }

    private void showMain() {
        setContentView(R.layout.activity_main);
        startService(new Intent(this, WSService.class));
    }
}

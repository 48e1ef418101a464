/*
 * Edits the signed-in user's bio and description. It loads the current profile for the stored
 * username into two fields. Save POSTs both fields with the stored token and closes the screen
 * only when the server accepts.
 */
package com.obvevo.germandatingsite;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.EditText;

public class ProfileUpdateActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_update);
        EditText bioEditText = findViewById(R.id.editTextBio);
        EditText descriptionEditText = findViewById(R.id.editTextDescription);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        APIHelper.call(SimpleConstants.SIMPLE_API_GET_PROFILE_INFO + sharedPreferences.getString("username", ""), json -> {
            // If the load fails, the fields stay empty.
            if (json == null) return;
            bioEditText.setText(json.optString("bio"));
            descriptionEditText.setText(json.optString("description"));
        });

        // The fields are read when Save is clicked; a refused save leaves the screen open with no
        // message.
        findViewById(R.id.buttonSave).setOnClickListener(v -> APIHelper.call(SimpleConstants.SIMPLE_API_PROFILE_UPDATE, json -> {
            if (json != null) finish();
        }, "token", sharedPreferences.getString("simple_token", ""), "bio", bioEditText.getText().toString(),
                "description", descriptionEditText.getText().toString()));
    }
}

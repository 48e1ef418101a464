/*
 * Sends a feedback text with the stored token. The field starts with the text extra, if one was
 * given.
 */
package com.obvevo.germandatingsite;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.EditText;

public class SendFeedbackActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_feedback);
        EditText feedbackEditText = findViewById(R.id.editTextFeedback);
        feedbackEditText.setText(getIntent().getStringExtra("text"));

        findViewById(R.id.buttonSend).setOnClickListener(v -> APIHelper.call(SimpleConstants.SIMPLE_API_FEEDBACK_ADD, json -> {
            // A refusal puts an error on the field and keeps the screen open for another try.
            if (json == null) feedbackEditText.setError("Feedback not sent");
            else finish();
        }, "token", PreferenceManager.getDefaultSharedPreferences(this).getString("simple_token", ""),
                "text", feedbackEditText.getText().toString()));
    }
}

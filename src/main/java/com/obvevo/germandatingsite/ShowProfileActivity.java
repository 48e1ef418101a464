/*
 * Shows another user's profile named by the "username" intent extra: APIHelper.showProfile fills
 * the image and text views, and buttons open the full-size photo, a conversation, or the feedback
 * screen to report the user. Favorite state is queried with the stored "simple_token", and both
 * favorite buttons are handed to APIHelper.isFavorited, addToFavorites and deleteFromFavorites.
 * The photo and message listeners are attached only when a nonempty username arrived; otherwise
 * those buttons do nothing.
 */
package com.obvevo.germandatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ShowProfileActivity extends ActionBarActivity {

    /**
     * A field rather than a local so the anonymous listeners can read it; stays null when the
     * intent carries no extras.
     */
    String username;
    Button addToFavoritesButton;
    Button deleteFromFavoritesButton;
    Button reportUserButton;
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        ImageView imageView = findViewById(R.id.imageView);
        TextView usernameTextView = findViewById(R.id.textViewUsername);
        TextView bioTextView = findViewById(R.id.textViewBio);
        TextView descriptionTextView = findViewById(R.id.textViewDescription);
        Button bigPictureButton = findViewById(R.id.buttonBigPicture);
        Button sendMessageButton = findViewById(R.id.buttonSendMessage);
        addToFavoritesButton = findViewById(R.id.buttonAddToFavorites);
        deleteFromFavoritesButton = findViewById(R.id.buttonDeleteFromFavorites);
        reportUserButton = findViewById(R.id.buttonReportUser);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Bundle extras = getIntent().getExtras();

        // getExtras returns null when the intent has no extras at all.
        if (extras != null) {
            username = extras.getString("username");
            // TextUtils.isEmpty covers both null and "", so a missing key skips the profile load,
            // analytics and the photo and message listeners.
            if(!TextUtils.isEmpty(username)){
                APIHelper.showProfile(this,username,imageView,usernameTextView,bioTextView,descriptionTextView);

                AnalyticsApplication application = (AnalyticsApplication) getApplication();
                application.sendAnalytics("/profile_show/" + username);

                bigPictureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ShowProfileActivity.this,PhotoViewActivity.class);
                        intent.putExtra("image_url", SimpleConstants.SIMPLE_IMAGE_PROFILE_URL + username + ".jpg");
                        startActivity(intent);
                    }
                });

                sendMessageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ShowProfileActivity.this, ConversationActivity.class);
                        intent.putExtra("talking_to", username);
                        startActivity(intent);
                    }
                });

            }
        }

        // Defaults to "" when no token is stored, as after logout clears preferences; final so the
        // click listeners below can capture it.
        final String token = mSharedPreferences.getString("simple_token","");

        // Runs whether or not a username was found, so username may be null at this call.
        APIHelper.isFavorited(this,token,
                username,
                addToFavoritesButton,
                deleteFromFavoritesButton
                );

        addToFavoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the tapped button before the request keeps a second tap from sending a
                // duplicate add.
                addToFavoritesButton.setVisibility(View.GONE);
                APIHelper.addToFavorites(ShowProfileActivity.this,token,username,
                        addToFavoritesButton,
                        deleteFromFavoritesButton
                );
            }
        });

        deleteFromFavoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as add: the delete button is hidden before the request so it cannot
                // be tapped twice.
                deleteFromFavoritesButton.setVisibility(View.GONE);
                APIHelper.deleteFromFavorites(ShowProfileActivity.this,token,username,
                        addToFavoritesButton,
                        deleteFromFavoritesButton
                );
            }
        });

        reportUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShowProfileActivity.this,SendFeedbackActivity.class);
                // The username travels as the "text" extra to SendFeedbackActivity.
                intent.putExtra("text", username);
                startActivity(intent);
            }
        });

    }

}

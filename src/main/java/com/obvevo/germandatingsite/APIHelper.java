/*
 * Runs the app's HTTP requests on an AsyncTask and applies the replies to views on the main
 * thread. Every public method goes through fetch. call narrows the reply to a JSONObject and
 * showImage narrows it to a Bitmap. showProfile fills text views and an image from two requests,
 * and the favorite helpers use call to show exactly one of an add/delete button pair.
 */
package com.obvevo.germandatingsite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.function.Consumer;

public class APIHelper {

    /** GETs url or POSTs the form; answers on the main thread: a Bitmap for .jpg, else JSON; null if refused. */
    private static void fetch(String url, Consumer<Object> answer, String... form) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... nothing) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // form holds names and values in turn. With an odd count, reading the last
                    // value throws inside the try, so the callback gets null.
                    if (form.length > 0) {
                        Uri.Builder body = new Uri.Builder();
                        for (int i = 0; i < form.length; i += 2) body.appendQueryParameter(form[i], form[i + 1]);
                        // Turning on output makes HttpURLConnection send a POST; a call without
                        // form pairs stays a GET.
                        connection.setDoOutput(true);
                        connection.getOutputStream().write(body.build().getEncodedQuery().getBytes());
                    }
                    // Only exactly 200 passes, so a 201 or 204 also gives null.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                    InputStream in = connection.getInputStream();
                    // The \A delimiter makes next() return the whole stream as one token.
                    // decodeStream gives null for bytes it cannot decode, so an image reply can be
                    // null even after a 200.
                    return url.endsWith(".jpg") ? BitmapFactory.decodeStream(in) : new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object answered) {
                answer.accept(answered);
            }
        }.execute();
    }

    public static void call(String url, Consumer<JSONObject> answer, String... form) {
        // The cast assumes a non-image URL; a null reply reaches the callback as null.
        fetch(url, json -> answer.accept((JSONObject) json), form);
    }

    public static void showImage(String url, ImageView imageView) {
        fetch(url, bitmap -> {
            // A failed or undecodable load leaves whatever the view showed before.
            if (bitmap != null) imageView.setImageBitmap((Bitmap) bitmap);
        });
    }

    public static void showProfile(Context context, String username, ImageView imageView, TextView usernameTextView,
                                   TextView bioTextView, TextView descriptionTextView) {
        // Text and picture are two independent requests, so either may arrive first or fail alone.
        call(SimpleConstants.SIMPLE_API_GET_PROFILE_INFO + username, json -> {
            if (json == null) return;
            usernameTextView.setText(json.optString("username"));
            bioTextView.setText(json.optString("bio"));
            descriptionTextView.setText(json.optString("description"));
        });
        showImage(SimpleConstants.SIMPLE_IMAGE_PROFILE_URL + username + ".jpg", imageView);
    }

    public static void isFavorited(Context context, String token, String username, Button addButton, Button deleteButton) {
        call(SimpleConstants.SIMPLE_API_IS_FAVORITED, json -> {
            // A failed check leaves both buttons as they were.
            if (json != null) showFavorited(json.optBoolean("favorited"), addButton, deleteButton);
        }, "token", token, "username", username);
    }

    public static void addToFavorites(Context context, String token, String username, Button addButton, Button deleteButton) {
        // Success shows the item as favorited; any failure shows the add button again.
        call(SimpleConstants.SIMPLE_API_FAVORITE_ADD, json -> showFavorited(json != null, addButton, deleteButton), "token", token, "username", username);
    }

    public static void deleteFromFavorites(Context context, String token, String username, Button addButton, Button deleteButton) {
        // The reverse of adding: a failed delete keeps the item shown as favorited.
        call(SimpleConstants.SIMPLE_API_FAVORITE_DELETE, json -> showFavorited(json == null, addButton, deleteButton), "token", token, "username", username);
    }

    /**
     * Afterwards exactly one of the two buttons is visible.
     */
    private static void showFavorited(boolean favorited, Button addButton, Button deleteButton) {
        addButton.setVisibility(favorited ? View.GONE : View.VISIBLE);
        deleteButton.setVisibility(favorited ? View.VISIBLE : View.GONE);
    }
}

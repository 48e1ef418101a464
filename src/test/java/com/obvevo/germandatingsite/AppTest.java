/*
 * Robolectric tests that drive the real activities against StubServers, the in-memory API and chat
 * servers. Helpers fill and click views and open the activity a click started. until polls while
 * idling the main looper, so AsyncTask results and broadcasts get delivered. One test covers a
 * user's own profile, picture, update, feedback, chat button and a refused second sign-in. The
 * other covers another user's favorites and report, then direct and room chat through WSService
 * and raw Peer sockets.
 */
package com.obvevo.germandatingsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Polls up to 1000 times, 10 ms apart (about ten seconds), idling the main looper each time so
     * posted callbacks run. It fails if done is still false.
     */
    static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Takes id/text pairs followed by one id to click, so the argument count must be odd. fill(a,
     * idA, "x", idB) sets idA to "x" and clicks idB; fill(a, idB) only clicks.
     */
    static void fill(Activity activity, Object... idsAndTexts) {
        for (int i = 0; i + 1 < idsAndTexts.length; i += 2) {
            ((TextView) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        activity.findViewById((Integer) idsAndTexts[idsAndTexts.length - 1]).performClick();
    }

    static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Appends "/" and the error when one is set, so an empty field with an error reads
        // "/Feedback not sent". A missing view gives "".
        return view == null ? "" : view.getText() + (view.getError() == null ? "" : "/" + view.getError());
    }

    static ActivityController<MainActivity> signedIn(String username) throws Exception {
        // launch returns at once after its first call, so every test can call it.
        StubServers.launch();
        var main = Robolectric.buildActivity(MainActivity.class);
        // Cleared before setup runs onCreate, because a second sign-in in the same test would
        // otherwise find the first user's token and skip the form.
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit().clear().commit();
        fill(main.setup().get(), R.id.editTextUsername, username, R.id.editTextPassword, "secret", R.id.buttonSignIn);
        until(() -> text(main.get(), R.id.textViewUsername).equals(username));
        return main;
    }

    static <T extends Activity> T open(Activity activity, int id, Class<T> opened) {
        activity.findViewById(id).performClick();
        // Robolectric only records started activities, so the recorded intent is built and set up
        // here by hand.
        var intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(opened.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(opened, intent).setup().get();
    }

    @Test
    public void ownProfileBigPictureUpdateFeedbackChatAppAndLogOut() throws Exception {
        var controller = signedIn("anna");
        MainActivity main = controller.get();
        // startService from showMain is recorded as well, not run.
        assertEquals(WSService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        var photo = open(main, R.id.buttonBigPicture, PhotoViewActivity.class);
        until(() -> ((ImageView) photo.findViewById(R.id.imageView)).getDrawable() != null);
        var update = open(main, R.id.buttonUpdate, ProfileUpdateActivity.class);
        fill(update, R.id.editTextBio, "Hallo", R.id.buttonSave);
        until(update::isFinishing);
        controller.pause().resume();
        until(() -> text(main, R.id.textViewBio).equals("Hallo"));

        var feedback = open(main, R.id.buttonSendFeedback, SendFeedbackActivity.class);
        fill(feedback, R.id.buttonSend);
        // An empty feedback text must be refused before the real text goes through.
        until(() -> text(feedback, R.id.editTextFeedback).equals("/Feedback not sent"));
        fill(feedback, R.id.editTextFeedback, "Tolle App", R.id.buttonSend);
        until(feedback::isFinishing);
        fill(main, R.id.buttonOpenMelonChat);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        // The sign-in form is only there if the reopened MainActivity found no simple_token; the
        // wrong password must then bring the refusal error.
        var again = open(main, R.id.button, MainActivity.class);
        fill(again, R.id.editTextUsername, "anna", R.id.editTextPassword, "wrong", R.id.buttonSignIn);
        until(() -> text(again, R.id.editTextPassword).equals("wrong/Sign-in refused"));
    }

    /**
     * A bare socket client for the other side of the chat. The constructor returns only after the
     * handshake, and received keeps just the latest message.
     */
    static class Peer extends WebSocketClient {
        String received;

        Peer(String token, String room) throws Exception {
            // room is either empty or a ready "&room=…" suffix.
            super(URI.create(SimpleConstants.MELON_WS_URL + "?token=" + token + room));
            connectBlocking();
        }

        public void onOpen(ServerHandshake handshake) {
        }

        public void onMessage(String text) {
            received = text;
        }

        public void onClose(int code, String reason, boolean remote) {
        }

        public void onError(Exception e) {
        }
    }

    @Test
    public void otherProfileFavoritesReportAndChat() throws Exception {
        String token = PreferenceManager.getDefaultSharedPreferences(signedIn("emil").get()).getString("simple_token", "");
        // Both sockets use emil's token, one direct and one in the room.
        Peer emil = new Peer(token, ""), room = new Peer(token, "&room=" + SimpleConstants.CAYIR_ROOM);
        // Sent before fred has ever connected; the test expects it to reach fred once fred's
        // connection opens.
        emil.send("{\"to\":\"fred\",\"text\":\"Hallo Fred\"}");
        signedIn("fred");
        var profile = Robolectric.buildActivity(ShowProfileActivity.class, new Intent().putExtra("username", "emil")).setup().get();
        until(() -> text(profile, R.id.textViewUsername).equals("emil") && profile.findViewById(R.id.buttonAddToFavorites).isShown());
        fill(profile, R.id.buttonAddToFavorites);
        until(() -> profile.findViewById(R.id.buttonDeleteFromFavorites).isShown());
        fill(profile, R.id.buttonDeleteFromFavorites);
        until(() -> profile.findViewById(R.id.buttonAddToFavorites).isShown());
        assertEquals("emil", text(open(profile, R.id.buttonReportUser, SendFeedbackActivity.class), R.id.editTextFeedback));

        var conversation = open(profile, R.id.buttonSendMessage, ConversationActivity.class);
        ListView list = conversation.findViewById(R.id.listView);
        // Robolectric does not run the recorded startService, so the service is created and
        // started here, which connects fred.
        var service = Robolectric.buildService(WSService.class).create().get();
        service.onStartCommand(null, 0, 1);
        until(() -> list.getCount() == 1);
        fill(conversation, R.id.editTextMessage, "Hallo Emil", R.id.buttonSend);
        // String.valueOf turns a still-null received into "null" instead of throwing, and
        // startsWith allows the uuid that follows.
        until(() -> String.valueOf(emil.received).startsWith("{\"from\":\"fred\",\"text\":\"Hallo Emil\""));
        // Two rows: emil's delivered message and fred's own message, stored locally on send.
        assertEquals(2, list.getCount());

        // The broadcast is repeated on each poll, because one sent before the room socket opens is
        // only logged and lost.
        until(() -> {
            service.sendBroadcast(new Intent(SimpleConstants.CAYIR_MESSAGE_TO_SERVER).putExtra("text", "Hallo"));
            return "{\"from\":\"fred\",\"text\":\"Hallo\"}".equals(room.received);
        });
        room.send("{\"text\":\"Moin\"}");
        // A fresh activity is built on each poll because ConversationActivity re-queries only on
        // MELON_MESSAGE_TO_CLIENT. The single row is Moin, since fred's room message went out
        // without being stored.
        until(() -> Robolectric.buildActivity(ConversationActivity.class, new Intent().putExtra("talking_to", SimpleConstants.CAYIR_ROOM))
                .setup().get().<ListView>findViewById(R.id.listView).getCount() == 1);
    }

    @Test
    public void start() throws Exception {
        StubServers.launch();
        var main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[]{R.id.editTextUsername, R.id.editTextPassword, R.id.buttonSignIn}) {
            TextView view = main.findViewById(id);
            // Prints each sign-in view's text, or its hint when the text is empty; nothing is
            // asserted.
            System.out.println(view.length() > 0 ? view.getText() : view.getHint());
        }
    }
}

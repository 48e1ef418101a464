/*
 * Bridges in-app broadcasts and one WebSocket connection to the chat server. The constructor
 * registers the object for the toServer action, and each such broadcast goes out as a JSON object
 * of its extras. onStart opens the socket with the stored token and the optional room. Each server
 * message is stored as a message row, its conversation row is updated or inserted, and the message
 * is rebroadcast on toClient. With a null room, conversations are keyed by sender; otherwise they
 * are keyed by the room name.
 */
package com.obvevo.germandatingsite;

import static com.obvevo.germandatingsite.SimpleSqliteHelper.*;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.URI;

public class MelonClientWrapper extends BroadcastReceiver {

    private final Context mContext;
    private final String mRoom;
    private final String mToClient;
    private final SQLiteDatabase mDatabase;
    private WebSocketClient mClient;

    public MelonClientWrapper(Context context) {
        this(context, null, SimpleConstants.MELON_MESSAGE_TO_SERVER, SimpleConstants.MELON_MESSAGE_TO_CLIENT);
    }

    /**
     * Because registration happens here, broadcasts can arrive before onStart has made a client.
     */
    protected MelonClientWrapper(Context context, String room, String toServer, String toClient) {
        mContext = context;
        mRoom = room;
        mToClient = toClient;
        mDatabase = new SimpleSqliteHelper(context).getWritableDatabase();
        context.registerReceiver(this, new IntentFilter(toServer), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            JSONObject message = new JSONObject();
            // Every extra is read as a string, so a broadcast with to, text and uuid extras
            // becomes a JSON object with those same three keys.
            for (String key : intent.getExtras().keySet()) message.put(key, intent.getStringExtra(key));
            mClient.send(message.toString());
        } catch (Exception e) {
            Log.w("MelonClientWrapper", "not connected", e);
        }
    }

    public void onStart() {
        String token = PreferenceManager.getDefaultSharedPreferences(mContext).getString("simple_token", "");
        // A client that is still connecting is not closed, so repeated calls open no second
        // socket; once it is closed, the next call replaces it.
        if (token.isEmpty() || (mClient != null && !mClient.isClosed())) return;
        // With token t and room r, the query part reads ?token=t&room=r; with no room, it is just
        // ?token=t.
        mClient = new WebSocketClient(URI.create(SimpleConstants.MELON_WS_URL + "?token=" + token + (mRoom == null ? "" : "&room=" + mRoom))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String text) {
                try {
                    received(new JSONObject(text));
                } catch (Exception e) {
                    Log.w("MelonClientWrapper", text, e);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        mClient.connect();
    }

    private void received(JSONObject message) throws Exception {
        // A message without from or text throws and is logged by onMessage. For example,
        // {"from":"emil","text":"Hi"} is filed under emil on a direct socket and under the room
        // name on a room socket.
        String from = message.getString("from"), text = message.getString("text"), with = mRoom == null ? from : mRoom;
        storeMessage(mDatabase, from, text, with, message.optString("uuid", null));
        ContentValues values = new ContentValues();
        values.put(CONVERSATION_WITH_USER, with);
        values.put(CONVERSATION_UPDATED_AT, System.currentTimeMillis() / 1000);
        values.put(CONVERSATION_IS_SEEN, 0);
        // Updating first and inserting only when no row matched keeps one row per conversation.
        // updated_at is in seconds, and the row is marked unseen.
        if (mDatabase.update(TABLE_CONVERSATIONS, values, CONVERSATION_WITH_USER + " = ?", new String[]{with}) == 0) {
            mDatabase.insert(TABLE_CONVERSATIONS, null, values);
        }
        // The rebroadcast carries only from and text, not the uuid.
        mContext.sendBroadcast(new Intent(mToClient).setPackage(mContext.getPackageName()).putExtra("from", from).putExtra("text", text));
    }

    /**
     * Also used by ConversationActivity for outgoing messages; it sets no time column.
     */
    static void storeMessage(SQLiteDatabase db, String from, String text, String with, String uuid) {
        ContentValues values = new ContentValues();
        values.put(MESSAGE_FROM_USER, from);
        values.put(MESSAGE_TEXT, text);
        values.put(MESSAGE_CONVERSATION_WITH, with);
        values.put(MESSAGE_UUID, uuid);
        db.insert(TABLE_MESSAGES, null, values);
    }
}

/*
 * Shows and sends the messages of one conversation, named by the talking_to extra, from the local
 * SQLite store. Sending stores the message locally and broadcasts it on MELON_MESSAGE_TO_SERVER so
 * MelonClientWrapper can put it on the socket. Each send and each MELON_MESSAGE_TO_CLIENT
 * broadcast re-runs the query.
 */
package com.obvevo.germandatingsite;

import static com.obvevo.germandatingsite.SimpleSqliteHelper.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.UUID;

public class ConversationActivity extends ActionBarActivity {

    private String talkingTo;
    private SQLiteDatabase db;
    private SimpleCursorAdapter adapter;

    /**
     * Fires for an incoming message in any conversation; the query's filter still limits the list
     * to talkingTo.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        talkingTo = getIntent().getStringExtra("talking_to");
        db = new SimpleSqliteHelper(this).getWritableDatabase();
        // The adapter starts with no cursor; showMessages supplies it.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{MESSAGE_FROM_USER, MESSAGE_TEXT}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
        EditText messageEditText = findViewById(R.id.editTextMessage);

        findViewById(R.id.buttonSend).setOnClickListener(v -> {
            String text = messageEditText.getText().toString();
            if (text.isEmpty()) return;
            // The same uuid goes into the local row and into the outgoing broadcast, so both
            // copies share one id.
            String uuid = UUID.randomUUID().toString();
            // Before any sign-in, the sender name falls back to an empty string.
            MelonClientWrapper.storeMessage(db, PreferenceManager.getDefaultSharedPreferences(this).getString("username", ""), text, talkingTo, uuid);
            // setPackage keeps the broadcast inside this app.
            sendBroadcast(new Intent(SimpleConstants.MELON_MESSAGE_TO_SERVER).setPackage(getPackageName()).putExtra("to", talkingTo).putExtra("text", text).putExtra("uuid", uuid));
            messageEditText.setText("");
            showMessages();
        });
        registerReceiver(receiver, new IntentFilter(SimpleConstants.MELON_MESSAGE_TO_CLIENT), RECEIVER_NOT_EXPORTED);
        showMessages();
    }

    private void showMessages() {
        // changeCursor closes the previous cursor. Rows sort by time and then by id, so messages
        // with equal times keep their insertion order.
        adapter.changeCursor(db.query(TABLE_MESSAGES, null, MESSAGE_CONVERSATION_WITH + " = ?", new String[]{talkingTo},
                null, null, MESSAGE_UNIX_TIME + ", " + MESSAGE_ID));
    }

    @Override
    protected void onDestroy() {
        // Ends the registration made in onCreate, so a destroyed activity stops re-querying.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}

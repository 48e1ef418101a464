/*
 * Builds the settings screen with three buttons: logout wipes all default shared preferences and
 * the cached profile.jpg in the app data directory, then restarts MainActivity; feedback opens
 * SendFeedbackActivity; the chat button fires a view intent for a URL. The preferences handle is
 * fetched once in onCreateView and used later by the logout listener.
 */
package com.obvevo.germandatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.File;

public class SettingsFragment extends Fragment {

    Button sendFeedbackButton;
    ImageButton openMelonChatButton;
    View view;

    private SharedPreferences mSharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        view = inflater.inflate(R.layout.fragment_settings,
                container, false);

        // Kept in a field so the logout click handler, which runs later, can clear it.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        sendFeedbackButton = view.findViewById(R.id.buttonSendFeedback);
        openMelonChatButton = view.findViewById(R.id.buttonOpenMelonChat);

        Button logoutButton = view.findViewById(R.id.button);

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // commit() writes synchronously, so every stored value, including the username and
                // simple_token read by the profile screens, is gone before MainActivity starts.
                mSharedPreferences.edit().clear().commit();

                // File.delete returns false when the file is absent; the result is ignored, so
                // logout goes on whether or not a picture was cached.
                String pic_file = getActivity().getApplicationInfo().dataDir + "/profile.jpg";
                File file = new File(pic_file);
                file.delete();

                Intent intent = new Intent(getActivity(), MainActivity.class);
                // CLEAR_TOP finishes any activities stacked above an existing MainActivity in the
                // task, and NO_ANIMATION suppresses the transition.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getActivity().startActivity(intent);

                // The cast requires the manifest's application class to be AnalyticsApplication,
                // otherwise it throws ClassCastException.
                AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                application.sendAnalytics("/profile/logout");

            }
        });

        sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),SendFeedbackActivity.class);
                startActivity(intent);
            }
        });

        openMelonChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity throws ActivityNotFoundException when no app handles the view
                // intent; catching it logs the error instead of crashing the fragment.
                try{
                    String url = ".";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } catch (Exception e){
                    Log.d("notfound", "not found activity for", e);
                }
            }
        });


        return view;
    }

}

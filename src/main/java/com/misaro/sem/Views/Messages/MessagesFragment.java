/*
 * When its view is created, it requests the user's push messages from Network. The answer arrives
 * on a background thread, so the fragment switches to the activity's UI thread to set a
 * MessagesAdapter on the list or to show the error as a toast. The activity is held only from
 * onAttach to onDetach. Each callback checks it first, so an answer that arrives after detaching
 * is dropped.
 */
package com.misaro.sem.Views.Messages;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.misaro.sem.Models.PushNotification;
import com.misaro.sem.Networking.Handlers.CompletionHandlerPushNotifications;
import com.misaro.sem.Networking.Network;
import com.misaro.sem.R;
import com.misaro.sem.Utils;

import es.dmoral.toasty.Toasty;

import java.util.List;

/**
 * Lists the push messages that were sent to the user.
 */
public class MessagesFragment extends Fragment {

    private Activity activity;
    private ListView listView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_messages, container, false);
        listView = fragmentView.findViewById(R.id.lvMessages);

        // Needs Utils.user to be set. The request is made again each time the view is created, so
        // the list is always fetched fresh rather than kept.
        Network.pushNotifications(Utils.user.getId(), new CompletionHandlerPushNotifications() {
            @Override
            public void onSuccess(final List<PushNotification> notifications) {
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reuses note_row as the row layout; MessagesAdapter fills its tvContent
                        // and tvDate views.
                        listView.setAdapter(new MessagesAdapter(activity, R.layout.note_row, notifications));
                    }
                });
            }

            @Override
            public void onFailure(final String error) {
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toasty.error(activity, error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        return fragmentView;
    }
}

/*
 * Turns each PushNotification in the list into a row by inflating the layout passed to the
 * constructor and filling its content and date views. MessagesFragment builds the adapter once the
 * messages have arrived.
 */
package com.misaro.sem.Views.Messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.misaro.sem.Models.PushNotification;
import com.misaro.sem.R;
import com.misaro.sem.Utils;

import java.util.List;

/**
 * One row per push message: its text and when it was sent. The rows use the notes' row layout.
 */
public class MessagesAdapter extends ArrayAdapter<PushNotification> {

    private int resource;

    public MessagesAdapter(Context context, int resource, List<PushNotification> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated for every position and convertView is not used. As a result, a
        // row for a message without a date never shows a date left from another message.
        View rowView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        PushNotification notification = getItem(position);

        ((TextView) rowView.findViewById(R.id.tvContent)).setText(notification.getMessage());
        if (notification.getDate() != null)
            ((TextView) rowView.findViewById(R.id.tvDate)).setText(Utils.dateToString(notification.getDate()));

        return rowView;
    }
}

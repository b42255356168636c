/*
 * Fills one row per note from the layout given to the constructor. The content is always shown,
 * the date when it is known, and the photo when the note names one, loaded by Glide from the
 * server's notes storage.
 */
package com.misaro.sem.Views.Notes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.misaro.sem.Models.Note;
import com.misaro.sem.Networking.Network;
import com.misaro.sem.R;
import com.misaro.sem.Utils;

import java.util.List;

/**
 * One row per note: its content, its date and its photo when it has one.
 */
public class NotesAdapter extends ArrayAdapter<Note> {

    private int resource;

    public NotesAdapter(Context context, int resource, List<Note> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        Note note = getItem(position);

        ((TextView) rowView.findViewById(R.id.tvContent)).setText(note.getContent());
        if (note.getDate() != null)
            ((TextView) rowView.findViewById(R.id.tvDate)).setText(Utils.dateToString(note.getDate()));

        // Both a null and an empty name skip the image. The ImageView is only made visible here,
        // so rows without a photo keep the layout's own visibility.
        if (note.getImage() != null && !note.getImage().isEmpty()) {
            ImageView ivImage = rowView.findViewById(R.id.ivImage);
            ivImage.setVisibility(View.VISIBLE);
            // The URL joins ADDRESS, "/storage/notes/" and the stored name, so a note whose image
            // is abc.jpg loads ADDRESS + "/storage/notes/abc.jpg".
            Glide.with(getContext()).load(Network.ADDRESS + "/storage/notes/" + note.getImage()).into(ivImage);
        }

        return rowView;
    }
}

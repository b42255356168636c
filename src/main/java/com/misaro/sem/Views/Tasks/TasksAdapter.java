/*
 * Builds the row views for a list of tasks and turns a row tap into a server request that finishes
 * the task. Each row shows the description, loads the task image in the background, and marks
 * finished tasks with the checkbox icon and disabled text. Confirming the dialog calls finishTask,
 * which marks the row at once. On success it pushes the task and any notification over the socket
 * if connected, then tells the delegate so the fragment can mark, re-sort and redraw the list. On
 * failure the row is reverted on the UI thread and an error toast is shown.
 */
package com.misaro.sem.Views.Tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.misaro.sem.Models.Notification;
import com.misaro.sem.Models.Task;
import com.misaro.sem.Networking.Handlers.CompletionHandlerFinishTask;
import com.misaro.sem.Networking.Network;
import com.misaro.sem.Networking.SocketIOManager;
import com.misaro.sem.R;
import com.misaro.sem.Utils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import es.dmoral.toasty.Toasty;

import java.util.List;

import org.json.JSONException;

public class TasksAdapter extends ArrayAdapter<Task> {

    /**
     * Static, so every adapter instance shares one inflater, and each constructor overwrites it
     * with one from its own context.
     */
    private static LayoutInflater inflater = null;
    private Context context;
    private Activity activity;
    private int resource;
    private TaskAdapterInterface delegate;
    private SocketIOManager socketIOManager;

    /**
     * The delegate receives image taps and successful finishes. The activity is used only to post
     * failure handling onto the UI thread, while the context supplies the inflater, resources,
     * dialogs and image loads.
     */
    public TasksAdapter(TasksFragment delegate, Activity activity, Context context, int resource, List<Task> objects) {
        super(context, resource, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.activity = activity;
        this.resource = resource;
        this.delegate = delegate;
        this.socketIOManager = SocketIOManager.getInstance();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is never reused, so each row
        // starts from the layout's defaults and its image load is repeated whenever the list
        // redraws.
        View rowView = inflater.inflate(resource, null);

        final Task task = getItem(position);

        // Description
        final TextView tvContent = rowView.findViewById(R.id.tvContent);
        if (task.getDescription() != null && !task.getDescription().isEmpty()) {
            tvContent.setText(task.getDescription());
        } else {
            tvContent.setText("This task has no description");
        }

        // Image
        final ImageView ivImage = rowView.findViewById(R.id.ivImage);
        // The image view only becomes visible and tappable once the bitmap has arrived.
        if (task.getImage() != null && !task.getImage().isEmpty()) {
            // Load image
            Ion.with(context)
                    .load(Network.ADDRESS + "/storage/task-images/" + task.getImage())
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {

                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            // When no bitmap arrives, the exception is printed and the image view
                            // is left untouched, so it stays hidden and cannot be tapped.
                            if (result == null) {
                                e.printStackTrace();
                                return;
                            }

                            // Show image
                            ivImage.setImageBitmap(result);
                            ivImage.setVisibility(View.VISIBLE);

                            // On-click image
                            ivImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    delegate.onImageTapped(position);
                                }
                            });
                        }
                    });
        }

        // Check icon
        final ImageView ivIcon = rowView.findViewById(R.id.ivIcon);
        // Only finished tasks are styled here; unfinished rows keep whatever the layout provides.
        if (task.isFinished()) {
            ivIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox));
            tvContent.setEnabled(false);
        }

        // On-click row
        RelativeLayout rlRow = rowView.findViewById(R.id.rlRow);
        rlRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on finished rows do nothing. isFinished becomes true only after the server
                // confirms, through the delegate's onTaskTapped.
                if (task.isFinished()) {
                    return;
                }
                // Build alert
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Finish task");
                builder.setMessage("Are you sure you want to finish '" + task.getDescription() + "'?");
                builder.setCancelable(false);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The row's own icon and text views are passed along so finishTask can
                        // update them, and revert them on failure, without looking the row up
                        // again.
                        finishTask(task, position, ivIcon, tvContent);
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();

                // Set alert font color
                dialog.show();
                // AlertDialog creates its buttons only when shown, so the colours are applied
                // after show().
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorNegativeButton));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
            }
        });

        return rowView;
    }

    /**
     * Shows the row as finished before the answer arrives. It then asks the server to finish the
     * task for the destination marker, project and user currently held in Utils, whose ids must
     * all be set.
     */
    private void finishTask(final Task task, final int position, final ImageView ivIcon, final TextView tvContent) {

        // Mark row as finished while waiting for response from server
        ivIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox));
        tvContent.setEnabled(false);

        Network.finish(task.getId(), Utils.destinationMarker.getId(), Utils.project.getId(), Utils.user.getId(), new CompletionHandlerFinishTask() {
            @Override
            public void onFailure(final String error) {
                // Failure arrives off the UI thread, so the view changes and the toast are posted
                // to it through the activity.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Revert row to unfinished
                        task.setFinished(false);
                        ivIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.circle));
                        tvContent.setEnabled(true);
                        Toasty.error(context, error, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onSuccess(Notification notification) {
                // Socket pushes are skipped while disconnected. A JSON error in one send is
                // printed and does not stop the other send or the list update below.
                if (socketIOManager.isConnected()) {
                    try {
                        socketIOManager.send(task);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The server's notification is optional; only a non-null one is forwarded.
                    if (notification != null) {
                        try {
                            socketIOManager.send(notification);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // This runs on the handler's thread; onTaskTapped posts its own redraw to the UI
                // thread. The task's index is taken now, as an earlier finish may have re-sorted
                // the list since the row was built.
                delegate.onTaskTapped(getPosition(task));
            }
        });
    }
}

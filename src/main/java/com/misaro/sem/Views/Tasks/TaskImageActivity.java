/*
 * Shows one task image in a zoomable view. The file name comes from the "image" intent extra. It
 * is appended to the server's task-image storage path, fetched as a bitmap in the background, and
 * set on the view when the fetch completes. A missing or empty name closes the screen at once, and
 * the top back button simply finishes the activity.
 */
package com.misaro.sem.Views.Tasks;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.misaro.sem.Networking.Network;
import com.misaro.sem.R;
import com.jsibbold.zoomage.ZoomageView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class TaskImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_image);

        String imageName = getIntent().getStringExtra("image");
        if (imageName != null && !imageName.isEmpty()) {
            final ZoomageView ivImage = findViewById(R.id.ivImage);

            // Load image
            Ion.with(getApplicationContext())
                    .load(Network.ADDRESS + "/storage/task-images/" + imageName)
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {

                            // Show image
                            ivImage.setImageBitmap(result);
                        }
                    });

            // On-click back button at top
            ImageButton ibBack = findViewById(R.id.ibBack);
            ibBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            // There is nothing to show without a file name, so the activity closes before any load
            // starts.
            finish();
        }
    }
}

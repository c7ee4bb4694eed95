/*
 * Opens a single picture by URL, sized to the display, with a progress bar until the load settles.
 * The image loader fetches the picture asynchronously and reports back through a listener that
 * resets the scale type and hides the progress bar. A tap on the picture closes the screen.
 */
package com.jv.flyne;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jv.flyne.util.image.ImageLoader;

/**
 * Shows one picture full screen, fitted to the screen. The picture comes from the image caches,
 * or is downloaded when it is not cached yet. Tapping it closes the screen.
 */
public class ImageZoomActivity extends Activity {

    private static final String EXTRA_IMAGE_URL = "com.jv.flyne.extra.ImageUrl";

    /**
     * A static factory with its own parameters; it overloads Activity.getIntent(), which onCreate
     * still calls to read the extra.
     */
    public static Intent getIntent(Context context, String imageUrl) {
        Intent intent = new Intent(context, ImageZoomActivity.class);
        intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoom);

        final ImageView imageView = (ImageView) findViewById(R.id.zoomImage);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.zoomProgress);

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tap listener is set before loading starts, so the screen can be closed while
                // the picture is still loading.
                finish();
            }
        });

        String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // The loader checks the memory and disk caches, then the network, off the main thread. It
        // sets CENTER_CROP on the view, so the scale type is put back once the picture is shown.
        ImageLoader.getInstance(this).loadBitmapFromURL(imageView, imageUrl, metrics.widthPixels,
                metrics.heightPixels, 0, false, new ImageLoader.OnLoadCompleteListener() {

                    @Override
                    public void onLoadCompleted(ImageView view, Bitmap bmp) {
                        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadFailed() {
                        // On failure only the progress bar goes away; the view keeps whatever it
                        // showed before.
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }
}

/*
 * Shows one image full screen in a TouchImageView. The image URI arrives as the EXTRA1 string
 * extra and is loaded through Universal Image Loader, after a long toast hint is shown.
 */
package com.valdavio.ticketshow.ticketshow;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.valdavio.ticketshow.ticketshow.classes.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ActivityZoom extends AppCompatActivity
  {

  private TouchImageView iv_image;
  private DisplayImageOptions options;
  protected ImageLoader imageLoader = ImageLoader.getInstance();


  @Override
  protected void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_zoom);

    // placeholder3 is shown both for a null or empty URI and for a failed load. RGB_565 uses 2
    // bytes per pixel instead of the 4 of ARGB_8888, halving the memory of the decoded bitmap,
    // which is also cached in memory and on disk.
    options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.placeholder3)
            .showImageOnFail(R.drawable.placeholder3)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    Toast.makeText(this,R.string.fragment_single_evento_alert_zoom,Toast.LENGTH_LONG).show();

    String image = getIntent().getStringExtra("EXTRA1");

    iv_image = (TouchImageView) findViewById(R.id.img);

    // displayImage returns at once and sets the bitmap on iv_image when loading finishes, so the
    // view can stay empty for a moment.
    imageLoader.displayImage(image, iv_image, options);

    iv_image.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener()
      {
      @Override
      public void onMove()
        {
        iv_image.getScrollPosition();
        iv_image.getZoomedRect();
        iv_image.getCurrentZoom();
        iv_image.isZoomed();
        }
      });
    }
  }

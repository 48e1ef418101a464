/*
 * Shows one picture full screen in an ImageView built in code. The view gets the R.id.imageView id
 * so findViewById can reach it, and it loads the image_url extra.
 */
package com.obvevo.germandatingsite;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;

public class PhotoViewActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setId(R.id.imageView);
        setContentView(imageView);
        APIHelper.showImage(getIntent().getStringExtra("image_url"), imageView);
    }
}

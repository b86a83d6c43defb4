/*
 * Builds its only view in code, a black full-screen ImageView, so findView has nothing to do. It
 * hands the image path or URL to a BitmapUtils loader configured with study_noimg as placeholder.
 */
package com.syrarel.umooctea.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.R;

/**
 * Shows the image named by "CourseLearnImageActivityImageString" (file path or URL) over the
 * whole screen; a tap closes it.
 */
public class CourseLearnImageActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        // FIT_CENTER scales the whole image to fit while keeping its aspect ratio, leaving black
        // bars on the spare sides.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(imageView);
        // A new loader is built for each opening of this screen rather than using the shared one.
        LEIApplication.getBitmapUtils(R.drawable.study_noimg).display(imageView,
                getIntent().getStringExtra("CourseLearnImageActivityImageString"));
    }

    @Override
    protected void findView() {
    }
}

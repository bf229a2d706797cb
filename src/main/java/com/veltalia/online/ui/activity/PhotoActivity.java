/*
 * Shows a single photo: the relative path from the bitmapUrl intent extra is appended to a fixed
 * image host and loaded into a Fresco drawee view below the toolbar.
 */
package com.veltalia.online.ui.activity;

import android.net.Uri;
import android.os.Bundle;

import com.facebook.drawee.view.SimpleDraweeView;
import com.veltalia.online.R;


/**
 * <p>DESCRIPTION: 显示照片详情</p><br>
 */
public final class PhotoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        setToolbar();
        // If the extra is absent this is null, and string concatenation turns it into the text
        // "null" in the address.
        String bitmapUrl = getIntent().getStringExtra("bitmapUrl");
        SimpleDraweeView iv_img = (SimpleDraweeView) findViewById(R.id.iv_img);
        iv_img.setImageURI(Uri.parse("https://img.photos.example/" + bitmapUrl));

    }



}

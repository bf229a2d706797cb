package com.veltalia.online.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.veltalia.online.R;

import java.util.HashMap;

/**
 * <p>DESCRIPTION: 显示照片详情</p><br>
 */
public final class PhotoActivity extends BaseActivity {
    private HashMap viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        setToolbar();
        String bitmapUrl = getIntent().getStringExtra("bitmapUrl");
        SimpleDraweeView iv_img = (SimpleDraweeView) _$_findCachedViewById(R.id.iv_img);
        iv_img.setImageURI(Uri.parse("https://img.photos.example/" + bitmapUrl));

    }

    @Override
    public void _$_clearFindViewByIdCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }


    @Override
    public View _$_findCachedViewById(int i) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(Integer.valueOf(i));
        if (view == null) {
            view = findViewById(i);
            viewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }


}

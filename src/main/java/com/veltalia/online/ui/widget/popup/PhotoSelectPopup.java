package com.veltalia.online.ui.widget.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.veltalia.online.R;

/**
 * Bottom menu of a photo slot: take a photo (tv_camera), pick from the album (tv_gallery) or view
 * the current image (tv_select). A choice closes the menu and goes to the caller's listener,
 * which tells the three apart by view id.
 */
public class PhotoSelectPopup extends PopupWindow {

    public PhotoSelectPopup(Activity context, final View.OnClickListener itemsOnClick) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_photo_select, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                itemsOnClick.onClick(v);
            }
        };
        getContentView().findViewById(R.id.tv_camera).setOnClickListener(listener);
        getContentView().findViewById(R.id.tv_gallery).setOnClickListener(listener);
        getContentView().findViewById(R.id.tv_select).setOnClickListener(listener);
        // A background lets a touch outside or the back key close the menu.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }
}

/*
 * Shows one app-wide loading dialog with a spinning animation, held in a static field. show closes
 * any dialog that is still showing and builds a new one from the given context. dismissLoading
 * closes whichever dialog the field holds, and the dismiss listener clears the field once that
 * dialog is gone.
 */
package com.veltalia.online.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veltalia.online.R;

public class LoadingDialog {

    private static Dialog loadingDialog;

    private static Dialog createDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        ImageView image = view.findViewById(R.id.img);
        image.setBackgroundResource(R.drawable.dialog_rotate);

        AnimationDrawable animationDrawable = (AnimationDrawable) image.getBackground();
        animationDrawable.start();
        // The field is set here rather than by the caller, so show can use loadingDialog right
        // after this call.
        loadingDialog = new Dialog(context, R.style.loading_dialog);
        loadingDialog.setContentView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field on its own dismissal lets show and dismissLoading treat the
                // dialog as gone.
                // A newer dialog held there is kept, so dismissLoading can still close it.
                if (loadingDialog != dialog) {
                    return;
                }
                loadingDialog = null;

            }
        });
        return loadingDialog;
    }

    /**
     * 调用这个方法创建loadingDialog
     */
    public static void show(Context context) {
        // Clearing the field before building the new dialog means the old dialog's dismiss
        // listener sees a different value and leaves the field alone.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        createDialog(context);
        loadingDialog.show();
    }

    /**
     * 停止以后调用
     */
    public static void dismissLoading() {
        if (loadingDialog == null) {
            return;
        }
        // An IllegalArgumentException from dismissing is printed rather than passed to the caller.
        try {
            loadingDialog.dismiss();
        } catch (IllegalArgumentException e) {

            e.printStackTrace();
        }
    }
}

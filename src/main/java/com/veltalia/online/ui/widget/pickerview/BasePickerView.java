package com.veltalia.online.ui.widget.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.veltalia.online.R;
import com.veltalia.online.ui.widget.pickerview.listener.OnPickerDismissListener;

/**
 * A picker shown as a dialog at the bottom of the screen, with a cancel and a submit button
 * above its wheels. Submit reports the wheels through onSubmit and closes the picker.
 */
public abstract class BasePickerView {

    protected final View contentView;
    private final Dialog dialog;
    private OnPickerDismissListener onDismissListener;

    public BasePickerView(Context context, int layoutResId) {
        contentView = LayoutInflater.from(context).inflate(layoutResId, null);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(BasePickerView.this);
                }
            }
        });
        contentView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        contentView.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
                dismiss();
            }
        });
    }

    protected abstract void onSubmit();

    public void show() {
        dialog.show();
    }

    /**
     * Safe to call again from the dismiss listener: a closed picker stays closed.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Whether a touch outside the picker closes it.
     */
    public void setCancelable(boolean cancelable) {
        dialog.setCanceledOnTouchOutside(cancelable);
    }

    public void setOnDismissListener(OnPickerDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }
}

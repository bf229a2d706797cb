/*
 * A dialog with a message and up to two buttons; the right button calls the listener's onConfirm
 * and the left its onCancel, each then dismissing the dialog. The texts and listener come from the
 * constructor and are applied in onCreate, which inflates the layout, hides any button whose text
 * is empty and sizes the window.
 */
package com.veltalia.online.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.veltalia.online.R;

/**
 * 确认对话框
 */
public class ConfirmDialog extends Dialog {

    private String message;
    private String leftText;
    private String rightText;
    private ConfirmDialogListener listener;
    private Context context;

    public ConfirmDialog(Context context, int themeResId, String message, String leftText, String rightText, ConfirmDialogListener listener) {

        super(context, themeResId);
        this.context = context;
        this.message = message;
        this.leftText = leftText;
        this.rightText = rightText;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * 初始化View
     */
    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_ok, null);
        // The no-title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);

        TextView textMessage = view.findViewById(R.id.dialog_tv_content);
        Button btnRight = view.findViewById(R.id.dialog_btn_right);
        Button btnLeft = view.findViewById(R.id.dialog_btn_left);
        textMessage.setText(message);

        // An empty string hides that button, so passing "" for one of the texts gives a
        // single-button dialog.
        if (rightText.equals("")) {
            btnRight.setVisibility(View.GONE);
        } else {
            btnRight.setText(rightText);
        }

        if (leftText.equals("")) {
            btnLeft.setVisibility(View.GONE);
        } else {
            btnLeft.setText(leftText);
        }

        ButtonClickListener listener = new ButtonClickListener();
        btnRight.setOnClickListener(listener);
        btnLeft.setOnClickListener(listener);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // The width is 80% of the screen width in pixels, e.g. 1080 px gives 864.
        params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);
        dialogWindow.setAttributes(params);
        // Touching outside closes the dialog by cancelling it, which calls neither listener
        // method.
        setCanceledOnTouchOutside(true);
    }

    /**
     * The back press is consumed with no effect, so it does not close the dialog.
     */
    @Override
    public void onBackPressed() {

    }

    public interface ConfirmDialogListener {

        void onConfirm();

        void onCancel();
    }

    /**
     * Buttton按钮监听类
     */
    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // The listener runs before dismiss, so it sees the dialog still showing.
            switch (view.getId()) {
                case R.id.dialog_btn_left:
                    listener.onCancel();
                    ConfirmDialog.this.dismiss();
                    break;
                case R.id.dialog_btn_right:
                    listener.onConfirm();
                    ConfirmDialog.this.dismiss();
                    break;
                default:
                    break;
            }
        }
    }
}

/*
 * Modal help text with a single OK button that closes it; the window is sized to 80% of the screen
 * width and also closes on a touch outside.
 */
package com.veltalia.online.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.veltalia.online.R;

/**
 * 帮助说明对话框
 */
public class HelpDialog extends Dialog {

    private String message;
    private Context context;

    public HelpDialog(Context context, String message, int themeResId) {
        super(context, themeResId);
        this.context = context;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent, so the window, not the layout root, decides the final width.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_help, null);
        // A window feature must be requested before content is set, or Android throws, so this
        // call stays ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);

        ((TextView) view.findViewById(R.id.tv_help_content)).setText(message);
        view.findViewById(R.id.btn_help_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The width can only be applied once the window exists, which is why it is set in
        // onCreate.
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lay = dialogWindow.getAttributes();
        // 80% of the screen width, as the confirm dialog.
        lay.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);
        dialogWindow.setAttributes(lay);
        setCanceledOnTouchOutside(true);
    }
}

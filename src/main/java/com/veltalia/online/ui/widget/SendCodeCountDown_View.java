/*
 * Shows a count of seconds going down. startCountDown sets the number and starts a thread that
 * sends a message to a Handler once a second; the Handler decrements the count on the thread that
 * created the view, updates the text and calls the listener with true when the count reaches 0.
 * The running flag and the current task are shared between these threads, and the handler clears
 * running at 0, which ends the thread. For example, startCountDown(3, l) shows 3, 2, 1, 0 and
 * calls l.onFinish(true) after about three seconds.
 */
package com.veltalia.online.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltalia.online.R;

public class SendCodeCountDown_View extends RelativeLayout {

    private int countdown;
    private TextView secondText;
    private OnCountDownFinishListener listener;
    public boolean running = true;
    /** The newest countdown's task; an older task's thread ends at its next tick. */
    private volatile CountDownTask current;

    public SendCodeCountDown_View(Context context) {
        super(context);
        countdown = 0;
        LayoutInflater.from(context).inflate(R.layout.send_code_countdown, this, true);
        bindViews();
    }

    public SendCodeCountDown_View(Context context, AttributeSet attrs) {
        super(context, attrs);
        countdown = 0;
        LayoutInflater.from(context).inflate(R.layout.send_code_countdown, this, true);
        bindViews();
    }

    /**
     * 绑定秒数显示控件
     */
    public void bindViews() {
        secondText = findViewById(R.id.second);
    }

    /**
     * 开始计时
     * @param seconds 秒数
     * @param listener 监听者
     */
    public void startCountDown(int seconds, OnCountDownFinishListener listener) {
        this.secondText.setText(seconds + "");
        this.countdown = seconds;
        this.listener = listener;
        // Each call starts another thread. An older one ends at its next tick, so only the
        // newest decrements the counter.
        running = true;
        new Thread(new CountDownTask()).start();
    }

    public class CountDownTask implements Runnable {

        public CountDownTask() {
            // Registering in the constructor makes each new task replace the previous one before
            // its thread starts.
            current = this;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(1000);
                    // A finished or newer countdown sends no more ticks from this thread.
                    if (!running || current != this) {
                        break;
                    }
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Handler() binds to the looper of the thread that creates the view, so ticks run there and
     * can update secondText.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                countdown = countdown - 1;
                secondText.setText(countdown + "");
                if (countdown == 0) {
                    running = false;
                    listener.onFinish(true);
                } else {
                    running = true;
                }
            }
            super.handleMessage(msg);
        }
    };

    public interface OnCountDownFinishListener {

        void onFinish(boolean status);
    }
}

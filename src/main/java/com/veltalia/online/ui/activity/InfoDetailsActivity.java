/*
 * Shows one message's title, content and creation date. onCreate stores the "messageId" extra and
 * calls getData, which shows loading and requests the message with the user's phone, token, user
 * id and that id. The request runs on the IO scheduler and the result arrives on the main thread.
 * The views are filled only when the response status is true, and loading is hidden on both
 * success and error.
 */
package com.veltalia.online.ui.activity;

import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.veltalia.online.R;
import com.veltalia.online.ui.MainApp;
import com.veltalia.online.ui.model.InfoDetailsDAO;
import com.veltalia.online.util.AppUtils;

import java.util.Objects;

public final class InfoDetailsActivity extends BaseActivity {
    /**
     * Set from the intent in onCreate before getData reads it.
     */
    private String messageId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_details);
        setToolbar();
        RelativeLayout bar_rl = getBar_rl();
        bar_rl.setBackgroundColor(getResources().getColor(R.color.tab_color_sel));
        this.messageId = getIntent().getStringExtra("messageId");
        getData();
    }

    public final void getData() {
        showLoading();
        String telphone = getTelphone();
        String token = getToken();
        String userId = getUserId();
        String id = this.messageId;
        // A missing extra throws here, after showLoading has run but before any request is made.
        Objects.requireNonNull(id);
        MainApp.Companion.getApiService().getMessageDetails(telphone, token, userId, id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                onResult((InfoDetailsDAO) o);
            }

            public final void onResult(InfoDetailsDAO dao) {
                InfoDetailsActivity.this.hideLoading();
                // On a false status, loading is hidden but the views keep their layout text and no
                // toast is shown.
                if (dao.getStatus()) {
                    TextView titleView = (TextView) InfoDetailsActivity.this.findViewById(R.id.tv_titleName);
                    titleView.setText(dao.getMessage().getTitle());
                    TextView contentView = (TextView) InfoDetailsActivity.this.findViewById(R.id.tv_content);
                    contentView.setText(dao.getMessage().getContext());
                    TextView dateView = (TextView) InfoDetailsActivity.this.findViewById(R.id.tv_createDate);
                    dateView.setText(dao.getMessage().getCreateDate());
                }
            }
        }, new Consumer() {
            @Override
            public void accept(Object o) {
                onError((Throwable) o);
            }

            public final void onError(Throwable e) {
                // The error goes to the shared handler, then loading is hidden so the screen does
                // not stay blocked.
                AppUtils.handleError(e);
                InfoDetailsActivity.this.hideLoading();
            }
        });
    }

}

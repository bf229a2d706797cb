/*
 * Pages through the user's messages in a pull-to-refresh list. The messages list is shared by the
 * adapter and the request callbacks. getData clears it when pageIndex is 0 and appends each
 * successful page. The pull handlers set pageIndex before calling getData, and onResume restarts
 * at page 0, so coming back from the details screen reloads from the top. Tapping an item marks it
 * read and opens InfoDetailsActivity with its id.
 */
package com.veltalia.online.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltalia.online.R;
import com.veltalia.online.adapter.InfoRemindAdapter;
import com.veltalia.online.ui.MainApp;
import com.veltalia.online.ui.model.InfoRemindDAO;
import com.veltalia.online.ui.model.MessageBean;
import com.veltalia.online.util.IntentUtil;

import java.util.ArrayList;

public final class InfoRemindActivity extends BaseActivity {
    /**
     * Built over the same messages instance, so changing the list and calling notifyDataSetChanged
     * is how the view updates.
     */
    private InfoRemindAdapter adapter;
    private final ArrayList<MessageBean> messages = new ArrayList<>();
    /**
     * Zero-based index of the page last requested. A value of 0 makes getData clear the list
     * first.
     */
    private int pageIndex;
    /**
     * pageCount holds the total page count from the last response; totalCount holds the total item
     * count.
     */
    private int pageCount;
    private int totalCount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_remind);
        setToolbar();
        ((ImageView) findViewById(R.id.bar_left)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                InfoRemindActivity.this.finish();
            }
        });
        RelativeLayout bar_rl = getBar_rl();
        bar_rl.setBackgroundColor(getResources().getColor(R.color.tab_color_sel));
        initAdapter();
        initRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on first start too, so the first page is loaded here rather than in
        // onCreate.
        this.pageIndex = 0;
        getData();
        // This refresh runs right after the request is started, before its result arrives; the
        // callback refreshes the adapter again.
        this.adapter.notifyDataSetChanged();
    }

    private final void getData() {
        // Only page 0 clears the list, so pull-up pages are appended after the rows already shown.
        if (this.pageIndex == 0) {
            this.messages.clear();
            this.adapter.notifyDataSetChanged();
        }
        // Page size is fixed at "10" and the index is sent as text. Failures only reach
        // ThrowableLogger and end the refresh, so the list and totals stay as they were.
        MainApp.Companion.getApiService().getMessages(getTelphone(), getToken(), getUserId(), String.valueOf(this.pageIndex), "10").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                onResult((InfoRemindDAO) o);
            }

            public final void onResult(InfoRemindDAO dao) {
                if (dao.getStatus()) {
                    InfoRemindActivity.this.messages.addAll(dao.getMessages().getMessages());
                    InfoRemindActivity.this.adapter.notifyDataSetChanged();
                    InfoRemindActivity.this.totalCount = dao.getMessages().getTotalCount();
                    // The stored page total is what onPullUpToRefresh compares against.
                    InfoRemindActivity.this.pageCount = dao.getMessages().getTotalPage();
                    PullToRefreshListView listView = (PullToRefreshListView) InfoRemindActivity.this.findViewById(R.id.listview);
                    listView.onRefreshComplete();
                    // show the list when it has items, the empty layout otherwise
                    if (InfoRemindActivity.this.adapter.getCount() > 0) {
                        PullToRefreshListView listView1 = (PullToRefreshListView) InfoRemindActivity.this.findViewById(R.id.listview);
                        listView1.setVisibility(View.VISIBLE);
                        RelativeLayout emptyLayout = (RelativeLayout) InfoRemindActivity.this.findViewById(R.id.ll_layout02);
                        emptyLayout.setVisibility(View.GONE);
                    } else {
                        PullToRefreshListView listView1 = (PullToRefreshListView) InfoRemindActivity.this.findViewById(R.id.listview);
                        listView1.setVisibility(View.GONE);
                        RelativeLayout emptyLayout = (RelativeLayout) InfoRemindActivity.this.findViewById(R.id.ll_layout02);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Consumer() {
            @Override
            public void accept(Object o) {
                ThrowableLogger.INSTANCE.accept(o);
                PullToRefreshListView listView = (PullToRefreshListView) InfoRemindActivity.this.findViewById(R.id.listview);
                listView.onRefreshComplete();
                // the failed page is asked for again on the next pull-up
                if (InfoRemindActivity.this.pageIndex > 0) {
                    InfoRemindActivity.this.pageIndex = InfoRemindActivity.this.pageIndex - 1;
                }
            }
        });
    }

    private final void initAdapter() {
        this.adapter = new InfoRemindAdapter(this, this.messages);
        PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listview);
        pullToRefreshListView.setAdapter(this.adapter);
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // the list's header takes position 0
                InfoRemindActivity.this.messages.get(pos - 1).setRead(true);
                // The tapped item's id is passed as the "messageId" extra that InfoDetailsActivity
                // reads.
                IntentUtil.startActivity(InfoRemindActivity.this, InfoDetailsActivity.class, "messageId", InfoRemindActivity.this.messages.get(pos - 1).getId());
            }
        });
    }

    private final void initRefresh() {
        PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listview);
        // BOTH enables pull-down, which reloads from page 0, and pull-up, which loads the next
        // page.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // Setting the index to 0 makes getData clear the list before the first page is
                // fetched again.
                InfoRemindActivity.this.pageIndex = 0;
                InfoRemindActivity.this.getData();
            }

            // Stops when the next page would pass the stored page total. Otherwise pageIndex
            // advances by one before the request.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // For example, with pageCount 3, pageIndex 2 gives 3 >= 3 and stops, while
                // pageIndex 1 advances to 2. Until a response sets pageCount it is 0, so pull-up
                // stops at once.
                if (InfoRemindActivity.this.pageIndex + 1 >= InfoRemindActivity.this.pageCount) {
                    PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) InfoRemindActivity.this.findViewById(R.id.listview);
                    // The refresh completes and the toast shows 500 ms later, not immediately.
                    pullToRefreshListView.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) InfoRemindActivity.this.findViewById(R.id.listview);
                            pullToRefreshListView.onRefreshComplete();
                            InfoRemindActivity.this.showToast("暂无更多", "");
                        }
                    }, 500);
                    return;
                }
                InfoRemindActivity.this.pageIndex = InfoRemindActivity.this.pageIndex + 1;
                InfoRemindActivity.this.getData();
            }
        });
    }

}

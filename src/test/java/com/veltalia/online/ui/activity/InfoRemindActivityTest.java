/*
 * Robolectric tests of InfoRemindActivity, run against StandInServer's message store. The helpers
 * reach into the PullToRefreshListView. rows unwraps the header adapter to get the screen's own
 * adapter, row builds one row to read a field, and pull reads the library's private listener so a
 * pull-up or pull-down can be fired without a gesture. Each test starts the server, may add
 * messages, signs in and opens the screen, then polls the row count after every load, since pages
 * arrive asynchronously.
 */
package com.veltalia.online.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltalia.online.R;
import com.veltalia.online.standin.State;
import com.veltalia.online.standin.StandInServer;

import java.lang.reflect.Field;
import java.time.LocalDate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InfoRemindActivityTest {
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    private static PullToRefreshListView list(InfoRemindActivity screen) {
        return screen.findViewById(R.id.listview);
    }

    private static ListAdapter rows(InfoRemindActivity screen) {
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.listview)).getRefreshableView();
        // The cast assumes ListView has wrapped the screen's adapter in a HeaderViewListAdapter;
        // unwrapping gives a count of message rows only, without header or footer rows.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static View row(InfoRemindActivity screen, int i, int id) {
        // getView with a null convert view builds a fresh row for position i, so the check reads
        // what the adapter binds now, not a recycled on-screen view.
        return rows(screen).getView(i, null, ((PullToRefreshListView) screen.findViewById(R.id.listview)).getRefreshableView())
                .findViewById(id);
    }

    /** The pull-down / pull-up listener the screen gave its list. */
    @SuppressWarnings("unchecked")
    private static PullToRefreshBase.OnRefreshListener2<ListView> pull(InfoRemindActivity screen) throws Exception {
        // The listener field is private in PullToRefreshBase and is reached only by reflection; if
        // the library renames it, this helper throws NoSuchFieldException.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        return (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(list(screen));
    }

    /** 11 more messages for the decoration store: 13 in all, two pages. */
    private static void addMessages() {
        // Ids m0 to m10 and titles 通知0 to 通知10, with hours 00 to 10 on today's date, so m10 is the
        // newest and comes first in the list.
        for (int i = 0; i < 11; i++) {
            State.Message m = new State.Message();
            m.id = "m" + i;
            m.storeId = "S1";
            m.title = "通知" + i;
            m.context = "内容" + i;
            // Even indexes are stored as read, so m10 (row 0) shows no unread dot and m9 (row 1)
            // shows one, which messagePages checks.
            m.isRead = i % 2 == 0;
            // LocalDate.toString gives ISO yyyy-MM-dd and %02d pads the hour; for example, i = 3
            // gives today's date followed by " 03:00".
            m.createDate = LocalDate.now() + String.format(" %02d:00", i);
            StandInServer.messages().put(m.id, m);
        }
    }

    /** 13 messages in pages of 10, newest first with unread dots; pull-up appends, then says "暂无更多";
     * back from a message the first page shows again; pull-down reloads; one message: pull-up says "暂无更多";
     * none: the empty view. */
    @Test
    public void messagePages() throws Exception {
        startServer();
        addMessages();
        signIn(JIA_PHONE, JIA_PASSWORD);
        ActivityController<InfoRemindActivity> controller = Robolectric.buildActivity(InfoRemindActivity.class).setup();
        InfoRemindActivity screen = controller.get();
        // The first load brings only page one, so the count settles at ten even though 13 messages
        // exist.
        waitFor(() -> rows(screen).getCount() == 10);
        assertEquals("通知10", ((TextView) row(screen, 0, R.id.tv_titleName)).getText().toString());
        assertEquals("内容10", ((TextView) row(screen, 0, R.id.tv_content)).getText().toString());
        assertEquals(LocalDate.now() + " 10:00", ((TextView) row(screen, 0, R.id.tv_createDate)).getText().toString());
        assertEquals(View.GONE, row(screen, 0, R.id.iv_isRead).getVisibility());
        assertEquals(View.VISIBLE, row(screen, 1, R.id.iv_isRead).getVisibility());
        // Calling the listener directly asks for the next page the way a real pull-up would.
        pull(screen).onPullUpToRefresh(list(screen));
        waitFor(() -> rows(screen).getCount() == 13);
        // The last row holds a message that was already in the store rather than one added here,
        // so it sorts after every added one.
        assertEquals("合同已放款", ((TextView) row(screen, 12, R.id.tv_titleName)).getText().toString());
        pull(screen).onPullUpToRefresh(list(screen));
        // A pull-up after the last page adds no rows and only shows the toast.
        waitForToast("暂无更多");
        list(screen).getRefreshableView().performItemClick(null, 13, 0);
        assertEquals(InfoDetailsActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Driving the controller through pause, stop, restart and resume is like coming back from
        // the detail screen; the reload starts again from page one, which drops the appended rows.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> rows(screen).getCount() == 10);
        assertEquals("通知10", ((TextView) row(screen, 0, R.id.tv_titleName)).getText().toString());
        pull(screen).onPullDownToRefresh(list(screen));
        // A pull-down also starts again from page one, so the count stays at ten instead of
        // growing.
        waitFor(() -> rows(screen).getCount() == 10);

        // Every message but one is removed from the server's store, so the next load returns a
        // single short page.
        StandInServer.messages().values().removeIf(m -> !m.title.equals("合同被驳回"));
        pull(screen).onPullDownToRefresh(list(screen));
        waitFor(() -> rows(screen).getCount() == 1);
        // With one message the first page is also the last, so a pull-up has nothing left to
        // fetch.
        pull(screen).onPullUpToRefresh(list(screen));
        waitForToast("暂无更多");
        StandInServer.messages().clear();
        pull(screen).onPullDownToRefresh(list(screen));
        // With no messages the screen shows the ll_layout02 empty view and hides the list itself.
        waitFor(() -> screen.findViewById(R.id.ll_layout02).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.listview).getVisibility());
    }

    /** A page the server fails to send ends the pull's spinner, and the next pull-up asks for that page again. */
    @Test
    public void failedPage() throws Exception {
        startServer();
        addMessages();
        signIn(JIA_PHONE, JIA_PASSWORD);
        InfoRemindActivity screen = open(InfoRemindActivity.class, new Intent());
        waitFor(() -> rows(screen).getCount() == 10);
        PullToRefreshListView view = list(screen);
        // page=1 is the request behind the second page here, so only the pull-up fails while the
        // already loaded rows stay.
        StandInServer.answer("messages?page=1&", 500, "{}");
        // The spinner is switched on before the pull, so the next wait proves that the failure
        // path switches it off again.
        view.setRefreshing(false);
        pull(screen).onPullUpToRefresh(view);
        waitFor(() -> !view.isRefreshing());
        // The new answer for the same request replaces the failing one; its single message brings
        // the count to 11, which proves the same page was asked for again and not skipped.
        StandInServer.answer("messages?page=1&", 200, "{\"status\":true,\"messages\":{\"totalPage\":2,\"totalCount\":13,"
                + "\"messages\":[{\"id\":\"m99\",\"storeId\":\"S1\",\"isRead\":true,\"context\":\"内容\",\"title\":\"第二页\","
                + "\"createDate\":\"2026-01-01 10:00\"}]}}");
        pull(screen).onPullUpToRefresh(view);
        waitFor(() -> rows(screen).getCount() == 11);
        assertEquals("第二页", ((TextView) row(screen, 10, R.id.tv_titleName)).getText().toString());
    }

    /** Tapping an unread message marks it read and opens its detail, which the server marks read. */
    @Test
    public void messageDetail() {
        startServer();
        signIn(JIA_PHONE, JIA_PASSWORD);
        InfoRemindActivity screen = open(InfoRemindActivity.class, new Intent());
        // The store already holds two messages for this account, so no addMessages call is needed.
        waitFor(() -> rows(screen).getCount() == 2);
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.listview)).getRefreshableView();
        // ListView position 1 is adapter row 0, the row checked next, because the list counts a
        // header row before the messages.
        list.performItemClick(null, 1, 0);
        // No wait is used, so the dot must disappear at the click itself, before any server reply.
        assertEquals(View.GONE, row(screen, 0, R.id.iv_isRead).getVisibility());
        Intent intent = nextStarted();
        // The started intent carries only the message id, which the test uses to find the server's
        // record and compare it with the detail screen.
        State.Message m = StandInServer.messages().get(intent.getStringExtra("messageId"));
        assertEquals("合同被驳回", m.title);
        InfoDetailsActivity detail = open(InfoDetailsActivity.class, intent);
        waitFor(() -> m.title.equals(((TextView) detail.findViewById(R.id.tv_titleName)).getText().toString()));
        assertEquals(m.context, ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(m.createDate, ((TextView) detail.findViewById(R.id.tv_createDate)).getText().toString());
        // Checked on the server's own record, so the read mark must have reached the server and
        // not only the screen.
        assertTrue(m.isRead);
    }
}

/*
 * Drives the contract search screen against StandInServer for two accounts: one whose contracts
 * are decoration ("01") and one whose contracts are renting ("02"). Each test starts through seek,
 * which clears the saved history, signs in and opens the screen. search types a term and taps the
 * button; results, rows and name read the pull-to-refresh list while skipping its header and
 * footer rows. Paging is fired by reading the library's private refresh listener by reflection and
 * calling its pull-up method. A long-press cancel is confirmed through the dialog.
 */
package com.veltalia.online.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltalia.online.R;
import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.standin.State;
import com.veltalia.online.ui.activity.fang.ContractFangDetailsActivity;
import com.veltalia.online.ui.activity.jia.ContractJiaDetailsActivity;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SeekActivityTest {
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    private static SeekActivity seek(String phone, String password) {
        startServer();
        // commit writes synchronously, so the history is empty before the screen reads it;
        // otherwise an earlier test's terms would show up in searchHistory.
        app().getSharedPreferences("search_history", Context.MODE_PRIVATE).edit().clear().commit();
        signIn(phone, password);
        return open(SeekActivity.class, new Intent());
    }

    private static void search(SeekActivity seek, String term) {
        type(seek, R.id.edit_seek, term);
        seek.findViewById(R.id.tv_seek).performClick();
    }

    private static ListView results(SeekActivity seek) {
        // The refreshable view is the inner ListView that holds the adapter together with its
        // header and footer rows.
        return ((PullToRefreshListView) seek.findViewById(R.id.listview)).getRefreshableView();
    }

    private static String name(SeekActivity seek, int row) {
        ListView list = results(seek);
        // Adapter positions include header rows, so data row 0 sits at getHeaderViewsCount().
        View view = list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
        return ((TextView) view.findViewById(R.id.name_tv)).getText().toString();
    }

    private static int rows(SeekActivity seek) {
        ListView list = results(seek);
        // Counts only data rows. For example, an adapter count of 12 with one header and one
        // footer gives 10.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String history(SeekActivity seek, int row) {
        ListView list = seek.findViewById(R.id.list_seek);
        // The history list has no headers, so row is used directly as the adapter position.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_item)).getText().toString();
    }

    private static void longPressAndConfirm(SeekActivity seek) {
        ListView list = results(seek);
        // Calls the long-click listener directly on the first data row instead of simulating a
        // touch; the latest dialog's right button then confirms.
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_btn_right).performClick();
    }

    /** The account's own contracts are searched ("01" decoration, "02" renting); the last page says "暂无更多"; no match says so. */
    @Test
    public void searchContracts() throws Exception {
        SeekActivity seek = seek(JIA_PHONE, JIA_PASSWORD);
        search(seek, "黄强");
        // Both conditions are awaited together, so neither a stale visibility nor a stale count
        // can pass on its own.
        waitFor(() -> seek.findViewById(R.id.listview).getVisibility() == View.VISIBLE && rows(seek) == 1);
        assertEquals("黄强", name(seek, 0));
        PullToRefreshListView view = seek.findViewById(R.id.listview);
        // mOnRefreshListener2 is a private field of the pull-to-refresh library. Reading it by
        // reflection fires a pull-up without a gesture; if the library renames the field,
        // getDeclaredField throws NoSuchFieldException.
        Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        field.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) field.get(view)).onPullUpToRefresh(view);
        // With a single result, the first page is also the last, so pull-up brings the toast
        // instead of more rows.
        waitForToast("暂无更多");

        search(seek, "钱勇");
        // This account has no contract for the term, so the empty view shows and echoes the term
        // while the list is hidden.
        waitFor(() -> seek.findViewById(R.id.not_data).getVisibility() == View.VISIBLE);
        assertEquals("钱勇", ((TextView) seek.findViewById(R.id.tv_seek_content)).getText().toString());
        assertEquals(View.GONE, seek.findViewById(R.id.listview).getVisibility());

        // The term that found nothing for the decoration account finds one contract for the
        // renting account, so results are limited to the signed-in account's own contracts.
        SeekActivity renting = seek(FANG_PHONE, FANG_PASSWORD);
        search(renting, "钱勇");
        waitFor(() -> rows(renting) == 1 && renting.findViewById(R.id.listview).getVisibility() == View.VISIBLE);
        assertEquals("钱勇", name(renting, 0));
        // A blank term hides the list at once, without tapping search.
        type(renting, R.id.edit_seek, " ");
        assertEquals(View.GONE, renting.findViewById(R.id.listview).getVisibility());
    }

    /** 11 results in pages of 10: pull-up adds the second page to the first, then says "暂无更多". */
    @Test
    public void morePages() throws Exception {
        SeekActivity seek = seek(JIA_PHONE, JIA_PASSWORD);
        // Rewrites every contract to salesman "101" and kind "decoration" so one search can reach
        // all 11.
        for (State.Loan loan : StandInServer.contracts()) {
            loan.salesmanId = "101";
            loan.kind = "decoration";
        }
        search(seek, "139000000");
        // The first page holds 10 rows. The 11th arrives only after pull-up and is appended to the
        // first page, so data row 10 is the new one.
        waitFor(() -> rows(seek) == 10);
        PullToRefreshListView view = seek.findViewById(R.id.listview);
        Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        field.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<ListView> pull = (PullToRefreshBase.OnRefreshListener2<ListView>) field.get(view);
        pull.onPullUpToRefresh(view);
        waitFor(() -> rows(seek) == 11);
        assertEquals("王芳", name(seek, 10));
        // A second pull-up after the short page finds nothing more and toasts "暂无更多".
        pull.onPullUpToRefresh(view);
        waitForToast("暂无更多");
    }

    /** A second tap on search before the answer leaves no loading dialog once both are answered. */
    @Test
    public void searchTappedTwice() {
        SeekActivity seek = seek(JIA_PHONE, JIA_PASSWORD);
        search(seek, "黄强");
        // The second tap comes before the first answer, so two requests are in flight. The check
        // below fails if either answer leaves the latest loading dialog showing.
        seek.findViewById(R.id.tv_seek).performClick();
        waitFor(() -> rows(seek) == 1);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Terms searched are kept, newest first, three shown; a tap searches again; clearing empties them. */
    @Test
    public void searchHistory() {
        SeekActivity seek = seek(JIA_PHONE, JIA_PASSWORD);
        // Four terms against a history of three, so the oldest term, "王芳", must drop off.
        for (String term : new String[]{"王芳", "刘洋", "陈静", "杨磊"}) {
            search(seek, term);
        }
        ListView history = seek.findViewById(R.id.list_seek);
        assertEquals(3, history.getAdapter().getCount());
        assertEquals("杨磊", history(seek, 0));
        assertEquals("陈静", history(seek, 1));
        // A new screen reads the history back from preferences: newest first, and the oldest kept
        // term at position 2.
        SeekActivity reopened = open(SeekActivity.class, new Intent());
        assertEquals("杨磊", history(reopened, 0));
        assertEquals("刘洋", history(reopened, 2));

        ListView again = reopened.findViewById(R.id.list_seek);
        // Tapping the third entry puts "刘洋" back in the search box and runs the search again.
        again.performItemClick(null, 2, 0);
        waitFor(() -> rows(reopened) == 1 && "刘洋".equals(name(reopened, 0)));
        assertEquals("刘洋", ((TextView) reopened.findViewById(R.id.edit_seek)).getText().toString());

        // Clearing empties the adapter, hides the no-history view and leaves the stored "history"
        // string empty.
        reopened.findViewById(R.id.tv_delete).performClick();
        waitForToast("清除成功");
        assertEquals(0, again.getAdapter().getCount());
        assertEquals(View.GONE, reopened.findViewById(R.id.not_history).getVisibility());
        assertEquals("", app().getSharedPreferences("search_history", Context.MODE_PRIVATE).getString("history", ""));
    }

    /** A result opens its detail; long press cancels and closes the search, or shows the refusal; back closes. */
    @Test
    public void resultActions() {
        SeekActivity seek = seek(JIA_PHONE, JIA_PASSWORD);
        search(seek, "黄强");
        waitFor(() -> rows(seek) == 1);
        results(seek).performItemClick(null, results(seek).getHeaderViewsCount(), 0);
        Intent detail = nextStarted();
        assertEquals(ContractJiaDetailsActivity.class.getName(), detail.getComponent().getClassName());
        State.Loan loan = StandInServer.contract(detail.getStringExtra("loanId"));
        assertEquals("黄强", loan.get("userName"));
        // The decoration contract in state "01" opens ContractJiaDetailsActivity with type "01",
        // apply name "待商户补全" and update "true", and no image URL is passed.
        assertEquals("01", detail.getStringExtra("contractType"));
        assertEquals("待商户补全", detail.getStringExtra("applyName"));
        assertEquals("true", detail.getStringExtra("update"));
        assertNull(detail.getStringExtra("imgUrl"));

        // Sets the state directly on the server's contract object. With state "08" the cancel is
        // refused and the search screen stays open.
        loan.applyState = "08";
        longPressAndConfirm(seek);
        waitForToast("当前状态不可取消");
        assertFalse(seek.isFinishing());
        loan.applyState = "01";
        longPressAndConfirm(seek);
        waitForToast("取消成功");
        assertTrue(seek.isFinishing());
        // A successful cancel moves the contract from "01" to "05" and finishes the search screen.
        assertEquals("05", loan.applyState);

        SeekActivity renting = seek(FANG_PHONE, FANG_PASSWORD);
        search(renting, "钱勇");
        waitFor(() -> rows(renting) == 1);
        results(renting).performItemClick(null, results(renting).getHeaderViewsCount(), 0);
        // A renting result opens ContractFangDetailsActivity instead.
        assertEquals(ContractFangDetailsActivity.class.getName(), nextStarted().getComponent().getClassName());
        renting.findViewById(R.id.iv_back).performClick();
        assertTrue(renting.isFinishing());
    }
}

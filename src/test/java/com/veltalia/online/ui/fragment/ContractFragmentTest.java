/*
 * Tests the contract list inside MainActivity: the badge dots and three tab fragments in a pager.
 * Each tab has a pull-to-refresh list, a state filter picker, paging, retry and long-press cancel.
 * Every test signs in against StandInServer and opens MainActivity through main. tab finds a tab
 * fragment once its view exists, and names and row read rows through the adapter past header
 * views. pull calls the refresh listener directly and pick drives the filter wheel. layOut and
 * settle give a layout pass and time for answers, so tests can interleave reloads with view
 * changes.
 */
package com.veltalia.online.ui.fragment;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltalia.online.R;
import com.veltalia.online.config.AppConstants;
import com.veltalia.online.event.ContractCancelEvent;
import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.standin.State;
import com.veltalia.online.ui.activity.LoginActivity;
import com.veltalia.online.ui.activity.MainActivity;
import com.veltalia.online.ui.activity.SeekActivity;
import com.veltalia.online.ui.activity.jia.ContractJiaDetailsActivity;
import com.veltalia.online.util.PreferenceUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContractFragmentTest {
    /**
     * Counts ContractCancelEvent posts while this object is registered with EventBus, which only
     * openCancelAndSearch does.
     */
    private int cancelEvents;

    @BeforeClass
    public static void server() {
        // Started once for the class; main also calls startServer before each sign-in.
        StandInServer.start();
    }

    @Subscribe
    public void onCancel(ContractCancelEvent event) {
        cancelEvents++;
    }

    private static MainActivity main() {
        startServer();
        return main(JIA_PHONE, JIA_PASSWORD);
    }

    private static MainActivity main(String phone, String password) {
        signIn(phone, password);
        return open(MainActivity.class, new Intent());
    }

    static <T extends Fragment> T tab(MainActivity main, Class<T> type) {
        // A one-element array lets the lambda hand back what it found.
        T[] found = (T[]) new Fragment[1];
        waitFor(() -> {
            // Fragments under the activity and one level below them are gathered, so a fragment
            // nested inside another is found too.
            List<Fragment> all = new ArrayList<>(main.getSupportFragmentManager().getFragments());
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                all.addAll(f.getChildFragmentManager().getFragments());
            }
            for (Fragment f : all) {
                // Only fragments with a view count. If several match, the last one gathered is
                // kept. The wait lasts until one is found.
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = type.cast(f);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static ListView list(View root) {
        return ((PullToRefreshListView) root.findViewById(R.id.mListView)).getRefreshableView();
    }

    /** The names of the shown rows. */
    static List<String> names(View root) {
        ListView list = list(root);
        List<String> names = new ArrayList<>();
        // The adapter count includes header and footer views, so they are subtracted to leave the
        // data rows. For example, a count of 4 with one header and one footer gives 2 names.
        for (int i = 0; i < list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount(); i++) {
            names.add(text(row(root, i), R.id.name_tv));
        }
        return names;
    }

    static View row(View root, int i) {
        return row(root, i, null);
    }

    static View row(View root, int i, View recycled) {
        ListView list = list(root);
        // Passing a recycled view lets a test check that getView resets what an earlier row set on
        // it.
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), recycled, list);
    }

    /** What a pull down (or up) hands the list's refresh listener. */
    static void pull(View root, int id, boolean up) throws Exception {
        PullToRefreshListView view = root.findViewById(id);
        // The listener sits in a private field of PullToRefreshBase and is read by reflection.
        // This runs a refresh without simulating the touch gesture.
        Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        field.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) field.get(view);
        if (up) {
            listener.onPullUpToRefresh(view);
        } else {
            listener.onPullDownToRefresh(view);
        }
    }

    static void pick(View root, int option) {
        root.findViewById(R.id.select_layout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker wheel = picker.findViewById(R.id.options1);
        int old = wheel.getValue();
        wheel.setValue(option);
        // NumberPicker.setValue does not call its change listener, so the change is sent by hand
        // as a scroll would send it. This happens before the submit button reads the choice.
        if (shadowOf(wheel).getOnValueChangeListener() != null) {
            shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, option);
        }
        picker.findViewById(R.id.btnSubmit).performClick();
    }

    /** A layout pass of the list alone, as a parent's relayout gives it. */
    static void layOut(View root) {
        ListView list = list(root);
        // The bottom moves by one pixel so the bounds differ and View.layout runs onLayout even
        // with no layout requested.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
    }

    /** Runs the main looper for 1.5 s of real time, so that the answers to what was asked arrive. */
    static void settle() {
        long until = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    static void longPressAndConfirm(View root, int id, int row) {
        ListView list = ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
        // Positions include header views, so the row is offset by them. The dialog must ask 是否取消,
        // and its right button confirms.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row + list.getHeaderViewsCount(), 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("是否取消", text(confirm.getWindow().getDecorView(), R.id.dialog_tv_content));
        confirm.findViewById(R.id.dialog_btn_right).performClick();
    }

    /** The tab dots follow unread contracts in each tab's states; a refused session on that route logs out. */
    @Test
    public void tabBadges() {
        MainActivity main = main();
        View root = tab(main, ContractFragment.class).getView();
        // The msg1 and msg2 dots show for the tabs holding unread contracts, while msg3 stays
        // hidden.
        waitFor(() -> root.findViewById(R.id.msg1).getVisibility() == View.VISIBLE
                && root.findViewById(R.id.msg2).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, root.findViewById(R.id.msg3).getVisibility());

        // A 503 on the state route is a plain failure: no screen starts, main stays open, and the
        // account type stays "01".
        StandInServer.answer("loans/state", 503, "");
        tab(main, ContractFragment.class).refreshBadges();
        settle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(main.isFinishing());
        assertEquals("01", PreferenceUtils.get(main, AppConstants.fqTypeKey, ""));
        // After a reset, an expired token makes the same route refuse the session. Login starts,
        // main finishes, the type key is cleared and the online flag is set to false.
        StandInServer.reset();
        PreferenceUtils.put(main, AppConstants.tokenKey, "expired");
        tab(main, ContractFragment.class).refreshBadges();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("", PreferenceUtils.get(main, AppConstants.fqTypeKey, ""));
        assertEquals(false, PreferenceUtils.get(main, AppConstants.isOnlineKey, true));
    }

    /** The three tabs list their states with count and rows; a filter narrows the list, an empty one says so. */
    @Test
    public void tabsFiltersAndRows() {
        MainActivity main = main();
        View tab1 = tab(main, ContractTab1Fragment.class).getView();
        waitFor(() -> "2".equals(text(tab1, R.id.countnum)) && names(tab1).size() == 2);
        // 黄强 is unread and shows the dot. 赵敏's row is then built into the same recycled view and
        // must hide it again.
        View unread = row(tab1, names(tab1).indexOf("黄强"));
        assertEquals(View.VISIBLE, unread.findViewById(R.id.read_iv).getVisibility());
        assertEquals(View.GONE, row(tab1, names(tab1).indexOf("赵敏"), unread).findViewById(R.id.read_iv).getVisibility());
        // Option 2 of the filter wheel narrows tab 1 to 赵敏 in the 待用户补全 state, shown both as the
        // label and on the row.
        pick(tab1, 2);
        waitFor(() -> names(tab1).size() == 1);
        assertEquals("赵敏", names(tab1).get(0));
        assertEquals("待用户补全", text(tab1, R.id.sortname));
        assertEquals("待用户补全", text(row(tab1, 0), R.id.state_tv));

        main.findViewById(R.id.tab2).performClick();
        View tab2 = tab(main, ContractTab2Fragment.class).getView();
        waitFor(() -> names(tab2).contains("杨磊") && names(tab2).size() == 2);
        View rejected = row(tab2, names(tab2).indexOf("杨磊"));
        assertEquals("已驳回", text(rejected, R.id.state_tv));
        assertEquals(View.VISIBLE, rejected.findViewById(R.id.read_iv).getVisibility());
        // A rejected row still shows its phone, address and time.
        assertFalse(text(rejected, R.id.phone_tv).isEmpty() || text(rejected, R.id.address_tv).isEmpty()
                || text(rejected, R.id.time_tv).isEmpty());

        main.findViewById(R.id.tab3).performClick();
        View tab3 = tab(main, ContractTab3Fragment.class).getView();
        waitFor(() -> names(tab3).contains("刘洋") && "2".equals(text(tab3, R.id.countnum)));
        View overdue = row(tab3, names(tab3).indexOf("刘洋"));
        // 刘洋 is shown as 已放款 with a 3-day overdue note and no unread dot.
        assertEquals("逾期  3天", text(overdue, R.id.state_info));
        assertEquals("已放款", text(overdue, R.id.state_tv));
        assertEquals(View.GONE, overdue.findViewById(R.id.read_iv).getVisibility());
        // Option 5 leaves tab 3 empty: ll_not_audit shows and the count reads 0.
        pick(tab3, 5);
        waitFor(() -> tab3.findViewById(R.id.ll_not_audit).getVisibility() == View.VISIBLE);
        assertEquals("0", text(tab3, R.id.countnum));
    }

    /** The pages come back in the list's new view when it is rebuilt; a page's reload pending as its view goes does nothing. */
    @Test
    public void pagesRebuiltWithTheView() {
        MainActivity main = main();
        ContractFragment contracts = tab(main, ContractFragment.class);
        waitFor(() -> names(tab(main, ContractTab1Fragment.class).getView()).size() == 2);
        FragmentManager fragments = main.getSupportFragmentManager();
        for (int shown : new int[] {R.id.tab2, R.id.tab3, R.id.tab1}) {
            // Another tab is clicked first (tab 1, or tab 3 when tab 1 is the target), so clicking
            // the target always changes the page.
            contracts.getView().findViewById(shown == R.id.tab1 ? R.id.tab3 : R.id.tab1).performClick();
            contracts.getView().findViewById(shown).performClick();
            // Detaching destroys the fragment's view, and the 1 s idle lets pending reloads run
            // while there is no view. Attaching builds a new view whose first page must again list
            // 2 names.
            fragments.beginTransaction().detach(contracts).commitNow();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            fragments.beginTransaction().attach(contracts).commitNow();
            ViewGroup pager = contracts.getView().findViewById(R.id.mViewPager);
            waitFor(() -> pager.getChildCount() > 0 && names(pager.getChildAt(0)).size() == 2);
        }
    }

    /** A pull down or another filter empties a list with notice to its view; an earlier request's late answer
     * is dropped; a tab shown again shows all its contracts under the label 全部. */
    @Test
    public void clearedListsOverlappingLoadsAndReturns() throws Exception {
        MainActivity main = main();
        View tab1 = tab(main, ContractTab1Fragment.class).getView();
        // 500 ms lets the first load's delayed work run before rows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> names(tab1).size() == 2);
        // A pull down, then a layout pass while the list is emptied, then a filter. The list must
        // end with just 赵敏 and no stale rows.
        pull(tab1, R.id.mListView, false);
        layOut(tab1);
        pick(tab1, 2);
        waitFor(() -> names(tab1).equals(Arrays.asList("赵敏")));

        View tab2 = show(main, R.id.tab2, ContractTab2Fragment.class);
        waitFor(() -> names(tab2).size() == 2);
        // Two pulls in a row: the first request's late answer is dropped, so after settling the
        // list holds 2 names, not 4.
        pull(tab2, R.id.mListView, false);
        pull(tab2, R.id.mListView, false);
        settle();
        assertEquals(2, names(tab2).size());
        pick(tab2, 2);
        layOut(tab2);
        waitFor(() -> names(tab2).equals(Arrays.asList("杨磊")));

        View tab3 = show(main, R.id.tab3, ContractTab3Fragment.class);
        waitFor(() -> names(tab3).size() == 2);
        pull(tab3, R.id.mListView, false);
        layOut(tab3);
        // The filter answer empties tab 3 while its pull down is still pending; after settling the
        // empty view shows.
        pick(tab3, 5);
        settle();
        assertTrue(names(tab3).isEmpty());
        assertEquals(View.VISIBLE, tab3.findViewById(R.id.ll_not_audit).getVisibility());

        // Showing tab 2 and then tab 1 again resets their filter, so all contracts appear under
        // 全部.
        View again2 = show(main, R.id.tab2, ContractTab2Fragment.class);
        waitFor(() -> names(again2).size() == 2 && "全部".equals(text(again2, R.id.sortname)));
        View again1 = show(main, R.id.tab1, ContractTab1Fragment.class);
        waitFor(() -> names(again1).size() == 2 && "全部".equals(text(again1, R.id.sortname)));
    }

    /** A pull up at the last page of a tab whose view goes within 500 ms (another tab or the list shown anew) ends quietly. */
    @Test
    public void pullUpAsTheTabGoes() throws Exception {
        MainActivity main = main();
        View tab1 = tab(main, ContractTab1Fragment.class).getView();
        waitFor(() -> names(tab1).size() == 2);
        // Each pull up is at the last page and is followed within show's 500 ms by a tab change.
        // At the end the whole contract fragment is detached instead. The test passes if idling
        // afterwards throws nothing.
        pull(tab1, R.id.mListView, true);
        View tab3 = show(main, R.id.tab3, ContractTab3Fragment.class);
        waitFor(() -> names(tab3).size() == 2);
        pull(tab3, R.id.mListView, true);
        View again1 = show(main, R.id.tab1, ContractTab1Fragment.class);
        waitFor(() -> names(again1).size() == 2);
        pull(again1, R.id.mListView, true);
        main.getSupportFragmentManager().beginTransaction().detach(tab(main, ContractFragment.class)).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps a tab and lets its reload run; returns the tab's view. */
    static View show(MainActivity main, int radio, Class<? extends Fragment> tab) {
        main.findViewById(radio).performClick();
        // 500 ms of looper time lets the tab's reload run before its view is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return tab(main, tab).getView();
    }

    /** Pull down reloads page one, pull up adds the next page, then "暂无更多"; after a request error the retry reloads. */
    @Test
    public void refreshPagingAndRetry() throws Exception {
        MainActivity main = main();
        View tab1 = tab(main, ContractTab1Fragment.class).getView();
        waitFor(() -> names(tab1).size() == 2);
        int i = 0;
        // Makes every seeded contract a decoration loan of salesman 101, with states alternating
        // "01", "02", "01", and so on. This raises tab 1's count to 11 on the next pull down.
        for (State.Loan loan : StandInServer.contracts()) {
            loan.kind = "decoration";
            loan.salesmanId = "101";
            loan.applyState = i++ % 2 == 0 ? "01" : "02";
        }
        pull(tab1, R.id.mListView, false);
        // The first page holds 10 of the 11. The first pull up adds the 11th, and the next finds
        // nothing more.
        waitFor(() -> names(tab1).size() == 10 && "11".equals(text(tab1, R.id.countnum)));
        pull(tab1, R.id.mListView, true);
        waitFor(() -> names(tab1).size() == 11);
        pull(tab1, R.id.mListView, true);
        waitForToast("暂无更多");
        assertEquals(11, names(tab1).size());

        // With the server stopped, a pull down shows ll_not_wifi in place of the list.
        StandInServer.stop();
        pull(tab1, R.id.mListView, false);
        waitFor(() -> tab1.findViewById(R.id.ll_not_wifi).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab1.findViewById(R.id.mListView).getVisibility());
        // The server is started and the account signed in again before tv_anew retries. The reload
        // shows the list with 2 names.
        startServer();
        signIn(JIA_PHONE, JIA_PASSWORD);
        tab1.findViewById(R.id.tv_anew).performClick();
        waitFor(() -> tab1.findViewById(R.id.mListView).getVisibility() == View.VISIBLE && names(tab1).size() == 2);
        assertEquals(View.GONE, tab1.findViewById(R.id.ll_not_wifi).getVisibility());
    }

    /** A row opens its detail by account type; long press cancels (or shows the refusal); search opens. */
    @Test
    public void openCancelAndSearch() {
        MainActivity main = main();
        // Registered only for this test and unregistered in finally, so no events reach it once
        // the test is over.
        EventBus.getDefault().register(this);
        try {
            View tab1 = tab(main, ContractTab1Fragment.class).getView();
            waitFor(() -> names(tab1).size() == 2);
            ListView list = list(tab1);
            // A click on the first data row, offset by headers, opens its detail with the
            // contract's id, its state, and an https image url. update is "true" only for state
            // "01".
            list.performItemClick(null, list.getHeaderViewsCount(), 0);
            Intent detail = nextStarted();
            assertEquals(ContractJiaDetailsActivity.class.getName(), detail.getComponent().getClassName());
            State.Loan first = StandInServer.contract(detail.getStringExtra("loanId"));
            assertEquals(first.applyState, detail.getStringExtra("contractType"));
            assertEquals(first.applyState.equals("01") ? "true" : "false", detail.getStringExtra("update"));
            assertTrue(detail.getStringExtra("imgUrl").startsWith("https://"));

            // With no account type saved, the click gives a toast instead. "01" is restored for
            // the steps below.
            PreferenceUtils.put(main, AppConstants.fqTypeKey, "");
            list.performItemClick(null, list.getHeaderViewsCount(), 0);
            waitForToast("账号类型未确定，联系客服");
            PreferenceUtils.put(main, AppConstants.fqTypeKey, "01");

            // Cancelling the first row sets its server state to "05" and reloads tab 1 to one row.
            // It also posts exactly one ContractCancelEvent.
            longPressAndConfirm(tab1, R.id.mListView, 0);
            waitForToast("取消成功");
            assertEquals("05", first.applyState);
            waitFor(() -> names(tab1).size() == 1);
            assertEquals(1, cancelEvents);

            String left = names(tab1).get(0);
            // The remaining contract is set to "08", whose cancel the server refuses. No further
            // event is posted.
            StandInServer.contracts().stream().filter(l -> l.get("userName").equals(left)).findFirst().get().applyState = "08";
            longPressAndConfirm(tab1, R.id.mListView, 0);
            waitForToast("当前状态不可取消");
            assertEquals(1, cancelEvents);

            main.findViewById(R.id.searchImg).performClick();
            assertEquals(SeekActivity.class.getName(), nextStarted().getComponent().getClassName());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    /** Renting, tab 2: the cancelled contract's row is reloaded in place. */
    @Test
    public void cancelInRentingAuditTab() {
        startServer();
        // The state is set before signing in with the FANG account, so tab 2's first load already
        // shows 郑浩 as 已驳回.
        StandInServer.contracts().stream().filter(l -> l.get("userName").equals("郑浩")).findFirst().get().applyState = "04";
        MainActivity main = main(FANG_PHONE, FANG_PASSWORD);
        main.findViewById(R.id.tab2).performClick();
        View tab2 = tab(main, ContractTab2Fragment.class).getView();
        waitFor(() -> names(tab2).size() == 1 && "已驳回".equals(text(row(tab2, 0), R.id.state_tv)));
        longPressAndConfirm(tab2, R.id.mListView, 0);
        waitForToast("取消成功");
        // After the cancel the row stays in tab 2, reloaded as 已取消, and the list still holds one
        // row.
        waitFor(() -> "已取消".equals(text(row(tab2, 0), R.id.state_tv)));
        assertEquals(1, names(tab2).size());
    }
}

/*
 * Robolectric tests of the Mine tab. Each test calls startServer, edits the messages or loans held
 * by StandInServer, then calls mine, which signs in, opens MainActivity, switches tabs and waits
 * until MineFragment shows the expected total. The data edits must come before mine, because the
 * fragment reads its profile, badge and stats from the server as it opens. The tests then read
 * texts, visibilities and bar widths from the view, or click rows and check the started intent or
 * toast.
 */
package com.veltalia.online.ui.fragment;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.veltalia.online.R;
import com.veltalia.online.config.AppConstants;
import com.veltalia.online.standin.State;
import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.ui.activity.InfoRemindActivity;
import com.veltalia.online.ui.activity.MainActivity;
import com.veltalia.online.ui.activity.SetActivity;
import com.veltalia.online.util.PreferenceUtils;

import java.time.LocalDate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {
    @BeforeClass
    public static void server() {
        // Started once for the whole class; each test still calls startServer before it changes
        // any server data.
        StandInServer.start();
    }

    /** Signs in, opens the main screen once the message count is in, switches to the Mine tab; its view once stats show. */
    private static View mine(String phone, String password, String totalMoney) {
        // The bar widths read by stats depend on this width. In the expectations the sum1 bar is
        // always 520 and each other bar is 520 times its count over sum1, with the fraction
        // dropped.
        AppConstants.setScreenWidth(1000); // as SplashActivity stores it
        signIn(phone, password);
        MainActivity main = open(MainActivity.class, new Intent());
        // -1 is the default handed to get, so the wait ends once MainActivity has stored any
        // message count, whatever its value.
        waitFor(() -> !Integer.valueOf(-1).equals(PreferenceUtils.get(main, AppConstants.storeMessageCountKey, -1)));
        main.findViewById(R.id.radioBtnItem02).performClick();
        // A one-element array lets the lambda below hand the found view back.
        View[] view = new View[1];
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof MineFragment && f.getView() != null) {
                    view[0] = f.getView();
                }
            }
            // Matching the total as well as finding the view keeps the wait going until the stats
            // reply has been shown, not just until the fragment exists.
            return view[0] != null && totalMoney.equals(text(view[0], R.id.total_money));
        });
        return view[0];
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String stats(View v) {
        // Builds "sum1/sum2/sum3 total width1/width2/width3", so one comparison covers the whole
        // stats block.
        return text(v, R.id.sum1) + "/" + text(v, R.id.sum2) + "/" + text(v, R.id.sum3) + " " + text(v, R.id.total_money)
                + " " + v.findViewById(R.id.sum1_img).getLayoutParams().width + "/" + v.findViewById(R.id.sum2_img).getLayoutParams().width
                + "/" + v.findViewById(R.id.sum3_img).getLayoutParams().width;
    }

    /** Decoration salesman with 150 unread messages: logo, company name, "99+", all-time stats with bars, no bank row. */
    @Test
    public void profileAndStats() {
        startServer();
        // Together with any unread seed messages, these push the count past 99, which the badge
        // shows as "99+".
        for (int i = 0; i < 149; i++) {
            State.Message m = new State.Message();
            m.id = "m" + i;
            m.storeId = "S1";
            m.title = m.context = "通知" + i;
            m.createDate = "2026-01-01 10:00";
            StandInServer.messages().put(m.id, m);
        }
        View v = mine(JIA_PHONE, JIA_PASSWORD, "72000.00");
        assertEquals("安居装饰工程有限公司", text(v, R.id.tv_user_name));
        assertEquals("99+", text(v, R.id.tv_storeMessageCount));
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_storeMessageCount).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.bank_layout).getVisibility());
        // 173 and 346 are 520×2/6 and 520×4/6 with the fraction dropped.
        assertEquals("6/2/4 72000.00 520/173/346", stats(v));
        // The controller's text includes the image URI, which is how the logo address is checked.
        // It is matched as written, double slash included.
        assertTrue(((SimpleDraweeView) v.findViewById(R.id.iv_user_head)).getController().toString()
                .contains("https://img.app.example//seed/logo-jia.png"));
    }

    /** Renting salesman (level "02") with every message read: phone as name, no badge, bank row shown. */
    @Test
    public void profileOfLevel02() {
        startServer();
        // Marking every stored message read brings the unread count to zero, so the badge is
        // hidden.
        for (State.Message m : StandInServer.messages().values()) {
            m.isRead = true;
        }
        View v = mine(FANG_PHONE, FANG_PASSWORD, "31500.00");
        assertEquals(FANG_PHONE, text(v, R.id.tv_user_name));
        assertEquals(View.GONE, v.findViewById(R.id.tv_storeMessageCount).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.bank_layout).getVisibility());
        // 104 and 312 are 520×1/5 and 520×3/5.
        assertEquals("5/1/3 31500.00 520/104/312", stats(v));
    }

    private static void pick(View v, int option) {
        // Clicking the range row opens a picker dialog, which is taken as the latest dialog. Its
        // options1 wheel is set, then submitting it triggers a new stats request.
        v.findViewById(R.id.select_layout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.options1)).setValue(option);
        picker.findViewById(R.id.btnSubmit).performClick();
    }

    /** The range picker refetches what the server counts for this month, last month and today. */
    @Test
    public void statsRange() {
        startServer();
        LocalDate today = LocalDate.now();
        for (State.Loan l : StandInServer.contracts()) {
            // Each loan's date is chosen by its applyState, so that every range catches a known
            // set: "01" falls on today, "02" on the first of this month, and "08" and "10" a month
            // ago. All other loans fall two years ago, outside every range.
            LocalDate day = l.applyState.equals("01") ? today : l.applyState.equals("02") ? today.withDayOfMonth(1)
                    : l.applyState.matches("08|10") ? today.minusMonths(1) : today.minusYears(2);
            l.createDate = day + " 10:00";
        }
        View v = mine(JIA_PHONE, JIA_PASSWORD, "72000.00");
        // Option 2 is this month, 3 is last month and 1 is today, as the select_type texts and
        // expected sums show.
        pick(v, 2);
        // This waits rather than asserting, because the refetch answers asynchronously and the
        // all-time text stays until it does.
        waitFor(() -> "2/0/2 0.00 520/0/520".equals(stats(v)));
        assertEquals("当月", text(v, R.id.select_type));
        pick(v, 3);
        waitFor(() -> "2/1/1 60000.00 520/260/260".equals(stats(v)));
        pick(v, 1);
        // On the first of the month the "02" loan also falls on today, so today's count is 2
        // instead of 1.
        String first = today.getDayOfMonth() == 1 ? "2" : "1";
        waitFor(() -> (first + "/0/" + first + " 0.00 520/0/520").equals(stats(v)));
        assertEquals("今天", text(v, R.id.select_type));
    }

    /** A salesman the server has not enabled gets "暂不支持该功能"; an enabled one gets the reward page. */
    @Test
    public void rewardPage() {
        startServer();
        mine(FANG_PHONE, FANG_PASSWORD, "31500.00").findViewById(R.id.award_layout).performClick();
        waitForToast("暂不支持该功能");
        // No started activity shows that the click stopped at the toast.
        assertNull(shadowOf(app()).getNextStartedActivity());
        // This salesman has the feature enabled, so the same row now opens a web page, with its
        // url and title passed as extras.
        mine(JIA_PHONE, JIA_PASSWORD, "72000.00").findViewById(R.id.award_layout).performClick();
        Intent web = nextStarted();
        assertEquals("https://store.app.example/page/merchant/reward", web.getStringExtra("url"));
        assertEquals("成单奖励", web.getStringExtra("title"));
    }

    /** The bank card row opens the bank card page. */
    @Test
    public void bankCards() {
        startServer();
        mine(FANG_PHONE, FANG_PASSWORD, "31500.00").findViewById(R.id.bank_layout).performClick();
        Intent web = nextStarted();
        // Compared by class name, since this web screen lives in another package.
        assertEquals("com.sky.finance.ui.activity.WebActivity", web.getComponent().getClassName());
        assertEquals("https://store.app.example/page/merchant/bank/card", web.getStringExtra("url"));
        assertEquals("银行卡管理", web.getStringExtra("title"));
    }

    /** Messages row and settings open their screens; the avatar does nothing. */
    @Test
    public void navigation() {
        startServer();
        View v = mine(JIA_PHONE, JIA_PASSWORD, "72000.00");
        v.findViewById(R.id.iv_user_head).performClick();
        v.findViewById(R.id.info_layout).performClick();
        assertEquals(InfoRemindActivity.class.getName(), nextStarted().getComponent().getClassName());
        v.findViewById(R.id.bar_iv_right).performClick();
        assertEquals(SetActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}

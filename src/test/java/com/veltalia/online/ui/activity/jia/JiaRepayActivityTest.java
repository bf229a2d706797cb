/*
 * Checks the repayment preview for a seeded contract. The screen is opened with a loan id and
 * origin "01", and the test waits for the list adapter. It then compares the twelve plan rows and
 * the total with the server's figures. Finally it confirms and expects step one of the photo form
 * to start with the same extras while this screen finishes.
 */
package com.veltalia.online.ui.activity.jia;

import static com.veltalia.online.JobTestSupport.*;
import static com.veltalia.online.ui.activity.jia.NewContractJiaActivityTest.seed;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltalia.online.R;
import com.veltalia.online.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JiaRepayActivityTest {
    /** The plan's rows and total from the server (no date column for decoration); confirm opens step 2. */
    @Test
    public void repaymentPreview() {
        startServer();
        signIn(JIA_PHONE, JIA_PASSWORD);
        State.Loan loan = seed("黄强");
        JiaRepayActivity a = open(JiaRepayActivity.class, new Intent().putExtra("beFrom", "01").putExtra("loanId", loan.id));
        ListView list = a.findViewById(R.id.infoList);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(12, list.getAdapter().getCount());
        // Both rows are built straight from the adapter. The amounts add up: 11 × 4166.67 +
        // 4166.63 = 50000.00, and 50000 + 12 × 300.0 = 53600.0, the total asserted below.
        View first = list.getAdapter().getView(0, null, list), last = list.getAdapter().getView(11, null, list);
        assertEquals("1期", text(first, R.id.info1));
        assertEquals("￥4166.67", text(first, R.id.info2));
        assertEquals("￥300.0", text(first, R.id.info3));
        assertEquals(View.GONE, first.findViewById(R.id.info4).getVisibility());
        assertEquals("12期", text(last, R.id.info1));
        assertEquals("￥4166.63", text(last, R.id.info2));
        assertEquals("合计还款金额  53600.0", ((TextView) a.findViewById(R.id.total_tv)).getText().toString());
        a.findViewById(R.id.confirm_tv).performClick();
        Intent next = nextStarted();
        assertEquals(NewContractJiaOneActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(loan.id, next.getStringExtra("loanId"));
        assertEquals("01", next.getStringExtra("beFrom"));
        // The preview finishes itself as it starts the next step, so only the started intent is
        // left to check.
        assertTrue(a.isFinishing());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

/*
 * Drives step one of the decoration contract form against StandInServer, signed in with the JIA
 * account before each test. The form is opened fresh through openCreate or from a contract's
 * detail screen through openEdit. The tests check the pickers and prefilled fields, the monthly
 * quote the server computes, and every validation toast in the order the submit checks them. They
 * end with the create or edit request that leads to the repayment preview. seed, openCreate and
 * openEdit are static so the other step tests reuse them. seed returns the live server record, so
 * assertions on it see what later requests changed.
 */
package com.veltalia.online.ui.activity.jia;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.veltalia.online.R;
import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.standin.State;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewContractJiaActivityTest {
    @Before
    public void signedIn() {
        startServer();
        signIn(JIA_PHONE, JIA_PASSWORD);
    }

    /** Pay-back options from the server, prefilled agent, date, region, period, payer and payment pickers, help. */
    @Test
    public void stepOneForm() {
        NewContractJiaActivity a = openCreate();
        assertEquals("张伟", text(a, R.id.et_jz_merchant_name));
        assertEquals(JIA_PHONE, text(a, R.id.et_jz_merchant_mobile));
        assertFalse(text(a, R.id.tv_jz_company_name).isEmpty());
        // pick selects the given index and returns the wheel's displayed values. Index 3 of the
        // five periods is "24", which the field then shows.
        assertEquals(Arrays.asList("6", "12", "18", "24", "36"), Arrays.asList(pick(a, R.id.et_jz_loanPeriod, 3)));
        assertEquals("24", text(a, R.id.et_jz_loanPeriod));
        // Picking the one-time option (index 1) leaves the payer at 用户 and disabled. Only the
        // monthly option, picked next, enables the payer picker.
        assertEquals(Arrays.asList("按月支付服务费", "一次性支付服务费"), Arrays.asList(pick(a, R.id.et_jz_payment_way, 1)));
        assertEquals("用户", text(a, R.id.et_jz_payment_type));
        assertFalse(a.findViewById(R.id.et_jz_payment_type).isEnabled());
        pick(a, R.id.et_jz_payment_way, 0);
        assertTrue(a.findViewById(R.id.et_jz_payment_type).isEnabled());
        assertEquals(Arrays.asList("用户", "装修公司"), Arrays.asList(pick(a, R.id.et_jz_payment_type, 1)));
        assertEquals("装修公司", text(a, R.id.et_jz_payment_type));
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        a.findViewById(R.id.et_jz_start_time).performClick();
        NumberPicker years = ShadowDialog.getLatestDialog().findViewById(R.id.year);
        // The year wheel runs from one year back to 29 years ahead of the current year.
        assertEquals(year - 1, years.getMinValue());
        assertEquals(year + 29, years.getMaxValue());
        // (year / 4 + 1) * 4 is the next multiple of four strictly after year, e.g. 2025 gives
        // 2028 and 2028 gives 2032. It therefore always lies inside the wheel's year + 29 limit.
        turn(years, (year / 4 + 1) * 4); // a leap year: February has 29 days
        turn(ShadowDialog.getLatestDialog().findViewById(R.id.month), 2);
        assertEquals(29, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.day)).getMaxValue());
        // The picker is closed by hand and the date set through the helper. The field shows month
        // and day zero padded, e.g. 3 and 9 become -03-09.
        ShadowDialog.getLatestDialog().dismiss();
        date(a, R.id.et_jz_start_time, year + 1, 3, 9);
        assertEquals((year + 1) + "-03-09", text(a, R.id.et_jz_start_time));
        // Indices 1, 0, 0 choose the second province and the first city and district. The field
        // begins with the province and city names joined without a separator.
        String[] provinces = pick(a, R.id.et_jz_fitment_address, 1, 0, 0);
        NumberPicker city = ShadowDialog.getLatestDialog().findViewById(R.id.options2);
        assertEquals("江苏省", provinces[1]); // assets/province_data.xml
        assertTrue(text(a, R.id.et_jz_fitment_address).startsWith(provinces[1] + city.getDisplayedValues()[0]));
        a.findViewById(R.id.iv_jz_payback_help).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.jz_payback), ((TextView) help.findViewById(R.id.tv_help_content)).getText().toString());
        // The help dialog's OK button closes it.
        help.findViewById(R.id.btn_help_ok).performClick();
        assertFalse(help.isShowing());
    }

    /** Edit: from a rejected contract's detail the form comes prefilled, mobile, name and ID locked. */
    @Test
    public void stepOneEditPrefilled() {
        NewContractJiaActivity a = openEdit(seed("杨磊"));
        assertEquals("杨磊", text(a, R.id.et_jz_name));
        assertEquals("100000", text(a, R.id.et_jz_amount));
        assertEquals("24", text(a, R.id.et_jz_loanPeriod));
        assertEquals("广东省深圳市南山区", text(a, R.id.et_jz_fitment_address));
        assertEquals("装修公司", text(a, R.id.et_jz_payment_type));
        assertEquals("等额本息", text(a, R.id.et_jz_payment_way));
        // A null key listener is how the form makes mobile, name and ID read-only when editing.
        assertNull(((EditText) a.findViewById(R.id.et_jz_mobile)).getKeyListener());
        assertNull(((EditText) a.findViewById(R.id.et_jz_name)).getKeyListener());
        assertNull(((EditText) a.findViewById(R.id.et_jz_bank)).getKeyListener());
    }

    /** The quote is asked only once amount, period, payer and payment are all set, and follows each change. */
    @Test
    public void monthlyQuote() {
        NewContractJiaActivity a = openCreate();
        type(a, R.id.et_jz_amount, "12000");
        pick(a, R.id.et_jz_loanPeriod, 1);
        pick(a, R.id.et_jz_payment_way, 0);
        // waitFor with an always-true condition lets queued work run. The monthly field staying
        // empty shows no quote was asked while the payer is unset.
        waitFor(() -> true);
        assertEquals("", text(a, R.id.tv_jz_monthlyPayments));
        pick(a, R.id.et_jz_payment_type, 0);
        // Worked numbers: 12000 over the 12 periods at index 1 is 1000.00 a month. With the
        // monthly fee option and 用户 paying, the 72.00 fee is added, giving 1072.00.
        waitFor(() -> "1072.00".equals(text(a, R.id.tv_jz_monthlyPayments)));
        assertEquals("72.00", text(a, R.id.tv_jz_factorage));
        // With 装修公司 paying (index 1), the fee leaves the user's instalment, which drops back to
        // 1000.00.
        pick(a, R.id.et_jz_payment_type, 1);
        waitFor(() -> "1000.00".equals(text(a, R.id.tv_jz_monthlyPayments)));
        pick(a, R.id.et_jz_payment_way, 1);
        // The one-time option shows the whole fee at once: 12 × 72.00 = 864.00.
        waitFor(() -> "864.00".equals(text(a, R.id.tv_jz_factorage)));
        type(a, R.id.et_jz_amount, "24000");
        // Changing the amount asks again: 24000 / 12 = 2000.00.
        waitFor(() -> "2000.00".equals(text(a, R.id.tv_jz_monthlyPayments)));
    }

    /** Every check in order with its toast, the server's refusal, then the multipart create reaches the server. */
    @Test
    public void stepOneSubmitChecksAndCreate() {
        NewContractJiaActivity a = openCreate();
        // The server's contract count is taken so the refused create can be shown to add none.
        int before = StandInServer.contracts().size();
        // The agent fields come prefilled, so they are cleared first to let their own checks fail
        // in turn later.
        type(a, R.id.et_jz_merchant_name, "");
        type(a, R.id.et_jz_merchant_mobile, "");
        // Each click stops at the first failing check, so the order of the steps below is the
        // order in which the form checks its fields.
        next(a, "请输入姓名");
        type(a, R.id.et_jz_name, "孙悦");
        next(a, "请输入手机号");
        type(a, R.id.et_jz_mobile, "1391234");
        next(a, "手机号格式错误，请重新修改");
        // The 11-digit "23912345678" passes the form's format check. The server refuses it on the
        // final submit.
        type(a, R.id.et_jz_mobile, "23912345678");
        next(a, "请输入身份证号");
        type(a, R.id.et_jz_bank, "440305198506122311");
        next(a, "身份证号不合法");
        // The same ID number ending in X passes the form's ID check where the first one failed.
        type(a, R.id.et_jz_bank, "44030519850612231X");
        next(a, "请选择开始时间");
        date(a, R.id.et_jz_start_time, 2027, 3, 1);
        next(a, "请选择结束时间");
        // An end date equal to the start date is refused; it must be strictly later.
        date(a, R.id.et_jz_end_time, 2027, 3, 1);
        next(a, "结束时间必须大于开始时间");
        date(a, R.id.et_jz_end_time, 2028, 3, 1);
        next(a, "请输入装修金额");
        type(a, R.id.et_homeAmount, "10000");
        next(a, "请输入申请分期金额");
        type(a, R.id.et_jz_amount, "0");
        next(a, "分期金额必须大于0");
        // 12000 against a 10000 decoration amount is refused; raising that amount to 150000 lets
        // it pass.
        type(a, R.id.et_jz_amount, "12000");
        next(a, "申请分期金额须小于等于装修合同金额");
        type(a, R.id.et_homeAmount, "150000");
        next(a, "请选择房屋所在区域");
        pick(a, R.id.et_jz_fitment_address, 0, 0, 0);
        next(a, "请输入房屋详细地址");
        type(a, R.id.et_jz_rentAddress, "科技园路1号");
        next(a, "请选择家装分期期数");
        pick(a, R.id.et_jz_loanPeriod, 1);
        next(a, "请选择服务费支付方式");
        pick(a, R.id.et_jz_payment_way, 0);
        next(a, "请选择服务费支付方");
        pick(a, R.id.et_jz_payment_type, 0);
        // Clicking right after the last picker, before the quote answer, hits the monthly-payment
        // check. The test then waits for the quote before going on.
        a.findViewById(R.id.btn_jz_next).performClick(); // before the quote is back
        waitForToast("请填写月还款金额");
        waitFor(() -> !text(a, R.id.tv_jz_monthlyPayments).isEmpty());
        next(a, "请填写装修项目负责人");
        type(a, R.id.et_jz_merchant_name, "张伟");
        next(a, "请输入装修负责人联系方式");
        type(a, R.id.et_jz_merchant_mobile, JIA_PHONE);
        next(a, "请输入装修面积");
        type(a, R.id.et_jz_fitment_area, "96");
        // With every field filled the request reaches the server, which refuses the mobile. The
        // loading closes, nothing starts, and the contract count is unchanged.
        a.findViewById(R.id.btn_jz_next).performClick(); // the server refuses the mobile
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(before, StandInServer.contracts().size());
        type(a, R.id.et_jz_mobile, "13912345678");
        a.findViewById(R.id.btn_jz_next).performClick();
        Intent repay = nextStarted();
        assertEquals(JiaRepayActivity.class.getName(), repay.getComponent().getClassName());
        // The created record is read by the id passed to the preview. Its fields hold the server's
        // form of each choice, e.g. the amount with two decimals and period index 1 as "12".
        State.Loan made = StandInServer.contract(repay.getStringExtra("loanId"));
        assertEquals("孙悦", made.get("userName"));
        assertEquals("12000.00", made.get("loanAmount"));
        assertEquals("12", made.get("applyStageCount"));
        assertEquals("user", made.get("feePayer"));
        assertEquals("averageCapital", made.get("payment"));
        assertTrue(a.isFinishing());
    }

    /** Edit: the PATCH of a rejected contract reaches the server and goes on to the preview with the details. */
    @Test
    public void stepOneSubmitEdit() {
        State.Loan loan = seed("杨磊");
        NewContractJiaActivity a = openEdit(loan);
        type(a, R.id.et_jz_amount, "90000");
        // 90000 over the prefilled 24 periods, with 装修公司 paying the fee, comes to 3750.00 a month.
        waitFor(() -> "3750.00".equals(text(a, R.id.tv_jz_monthlyPayments)));
        a.findViewById(R.id.btn_jz_next).performClick();
        Intent repay = nextStarted();
        assertEquals(loan.id, repay.getStringExtra("loanId"));
        assertNotNull(repay.getSerializableExtra("loanDetails"));
        // loan is the server's own record, so reading it shows that the PATCH changed the existing
        // contract's amount.
        assertEquals("90000.00", loan.get("loanAmount"));
    }

    /**
     * Returns the first server contract whose userName equals name. It returns the live object, so
     * changes to it affect later requests. When nothing matches it fails the test with the name as
     * the message.
     */
    static State.Loan seed(String name) {
        for (State.Loan loan : StandInServer.contracts()) {
            if (name.equals(loan.get("userName"))) {
                return loan;
            }
        }
        throw new AssertionError(name);
    }

    static NewContractJiaActivity openCreate() {
        // Opens a new form with origin "01" and waits until the latest dialog has closed, so each
        // test starts with no dialog open.
        NewContractJiaActivity a = open(NewContractJiaActivity.class, new Intent().putExtra("beFrom", "01"));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    /** The detail screen of the contract, its 下一页 button, and the form it opens. */
    static NewContractJiaActivity openEdit(State.Loan loan) {
        // update "true" and the contract's state as contractType open the detail screen for
        // editing. The wait on the name confirms its details loaded before the button is pressed.
        ContractJiaDetailsActivity detail = open(ContractJiaDetailsActivity.class, new Intent()
                .putExtra("loanId", loan.id).putExtra("contractType", loan.applyState).putExtra("update", "true"));
        waitFor(() -> loan.get("userName").equals(text(detail, R.id.tv_name)));
        detail.findViewById(R.id.btn_next).performClick();
        // The form gets the exact intent the detail screen started, so it receives whatever
        // details that screen passed.
        NewContractJiaActivity a = open(NewContractJiaActivity.class, nextStarted());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    /**
     * Clicks next and waits for the given toast; used at every step where a check must refuse.
     */
    static void next(Activity a, String toast) {
        a.findViewById(R.id.btn_jz_next).performClick();
        waitForToast(toast);
    }
}

/*
 * Robolectric tests that drive the renting-contract form against StandInServer and a signed-in
 * FANG account. Views are filled by id through the JobTestSupport helpers type, date and pick.
 * Results are read from toasts, view state, the intent the form starts next, and the contract the
 * server recorded under the intent's "loanId". createRentingContract goes through one full create,
 * submitChecks clears each submit-time validation in the order the form enforces them, and
 * editRentingContract reaches the form through the detail screen's edit button. choose and wheel
 * act on ShadowDialog's latest dialog, so they must run right after the click that opens a picker.
 */
package com.veltalia.online.ui.activity.fang;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.veltalia.online.R;
import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.standin.State;
import com.veltalia.online.ui.widget.dialog.HelpDialog;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewContractFangActivityTest {
    /**
     * The next calendar year, so every chosen date lies in the future whatever day the tests run;
     * the expected startDate and endDate strings are built from it too.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

    /**
     * Starts the server once for the class; each test still calls startServer before signing in.
     */
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /** Prefills, every picker (dates and their label, region, period rule and range, modes, payer, payment, user payment, rent type), help, address suggestions, the quote, then create -> repayment preview. */
    @Test
    public void createRentingContract() {
        startServer();
        signIn(FANG_PHONE, FANG_PASSWORD);
        // The same "beFrom" value "01" opens a blank form in submitChecks; the edit path instead
        // opens the form with the intent the detail screen started.
        NewContractFangActivity form = open(NewContractFangActivity.class, new Intent().putExtra("beFrom", "01"));
        assertEquals("恒通房地产经纪有限公司", text(form, R.id.tv_fz_company_name));
        assertEquals(FANG_PHONE, text(form, R.id.et_fz_merchant_mobile));
        assertEquals(android.view.View.VISIBLE, form.findViewById(R.id.right_icon).getVisibility());
        form.findViewById(R.id.iv_fz_payback_help).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof HelpDialog && ShadowDialog.getLatestDialog().isShowing());
        // Dismissed so the help dialog is not left showing while the pickers open.
        ShadowDialog.getLatestDialog().dismiss();

        type(form, R.id.et_fz_name, "赵敏");
        type(form, R.id.et_fz_mobile, "13912345678");
        type(form, R.id.et_fz_bank, "110108199203184528");
        type(form, R.id.et_fz_area, "86");
        type(form, R.id.et_fz_plot_address, "知春里");
        date(form, R.id.et_fz_start_time, YEAR, 1, 1);
        date(form, R.id.et_fz_end_time, YEAR, 3, 1);
        // January 1 to March 1 gives a term of 2 months, too short, so opening the period picker
        // only raises the three-month toast.
        assertEquals("2个月", text(form, R.id.tv_sumtime));
        form.findViewById(R.id.et_fz_loanPeriod).performClick();
        waitForToast("终止日期必须大于起始日期3个月");
        date(form, R.id.et_fz_end_time, YEAR, 8, 16);
        // January 1 to August 16 gives 7 months 15 days; the server later stores these as
        // leaseMonth "7" and leaseDate "15".
        assertEquals("7个月15天", text(form, R.id.tv_sumtime));
        // Mode 1 derives the period from the term and disables the field: 7 months 15 days shows 6
        // here, and mode 2 shows 7. Mode 0 enables manual choice again.
        pick(form, R.id.et_fz_fenqi_type, 1);
        assertEquals("零天合并提单", text(form, R.id.et_fz_fenqi_type));
        assertEquals("6", text(form, R.id.et_fz_loanPeriod));
        assertFalse(form.findViewById(R.id.et_fz_loanPeriod).isEnabled());
        pick(form, R.id.et_fz_fenqi_type, 2);
        assertEquals("7", text(form, R.id.et_fz_loanPeriod));
        pick(form, R.id.et_fz_fenqi_type, 0);
        assertTrue(form.findViewById(R.id.et_fz_loanPeriod).isEnabled());
        form.findViewById(R.id.et_fz_loanPeriod).performClick();
        // For this term the wheel offers 2 to 6, so option 2 gives "4", which the server stores as
        // applyStageCount.
        assertArrayEquals(new String[]{"2", "3", "4", "5", "6"}, wheel().getDisplayedValues());
        choose(2);
        assertEquals("4", text(form, R.id.et_fz_loanPeriod));
        form.findViewById(R.id.et_fz_fitment_address).performClick();
        // Takes the first region; its displayed text must equal the stored province, city and town
        // joined.
        choose(0);
        pick(form, R.id.et_fz_chengzu_type, 1);
        pick(form, R.id.et_fz_user_pay, 1);
        pick(form, R.id.et_fz_payment_type, 1);
        pick(form, R.id.et_fz_payment_way, 0);
        // Payment type option 1 shows the R.string.user label and reaches the server as feePayer
        // "user".
        assertEquals(form.getString(R.string.user), text(form, R.id.et_fz_payment_type));
        type(form, R.id.et_fz_amount, "3000");
        // The quote fills in asynchronously once an amount is typed; its monthly payment and fee
        // are captured and compared with the stored monthlyPayments and pounage.
        waitFor(() -> !text(form, R.id.tv_fz_monthlyPayments).isEmpty());
        String monthly = text(form, R.id.tv_fz_monthlyPayments), fee = text(form, R.id.tv_fz_factorage);
        type(form, R.id.et_fz_merchant_name, "李娜");

        AutoCompleteTextView address = form.findViewById(R.id.et_fz_rentAddress);
        address.setText("知春路");
        // The adapter is fetched once and polled while suggestions for the typed prefix arrive.
        ListAdapter suggestions = address.getAdapter();
        waitFor(() -> suggestions.getCount() > 0);
        assertEquals("知春路甲48号3-2-601", suggestions.getItem(0));
        // The final address is typed in full rather than chosen from the suggestions.
        address.setText("知春路甲50号1-101");

        form.findViewById(R.id.btn_fz_next).performClick();
        Intent repay = nextStarted();
        assertEquals(FangRepayActivity.class.getName(), repay.getComponent().getClassName());
        // Looks up what the form actually sent, through the id the repayment screen receives.
        State.Loan loan = StandInServer.contract(repay.getStringExtra("loanId"));
        assertEquals("赵敏", loan.get("userName"));
        assertEquals(YEAR + "-01-01", loan.get("startDate"));
        assertEquals(YEAR + "-08-16", loan.get("endDate"));
        assertEquals("4", loan.get("applyStageCount"));
        assertEquals("03", loan.get("balancePayment"));
        assertEquals("sublet", loan.get("rentType"));
        assertEquals("chargeTwoForOne", loan.get("paidRent"));
        assertEquals("user", loan.get("feePayer"));
        assertEquals("averageCapital", loan.get("payment"));
        assertEquals("7", loan.get("leaseMonth"));
        assertEquals("15", loan.get("leaseDate"));
        assertEquals(monthly, loan.get("monthlyPayments"));
        assertEquals(fee, loan.get("pounage"));
        assertEquals(text(form, R.id.et_fz_fitment_address), loan.get("province") + loan.get("city") + loan.get("town"));
        // A successful create closes the form.
        assertTrue(form.isFinishing());
    }

    /** The checks in order, each stopping the submit; a zero-day mode before the dates gives no period. */
    @Test
    public void submitChecks() {
        startServer();
        signIn(FANG_PHONE, FANG_PASSWORD);
        NewContractFangActivity form = open(NewContractFangActivity.class, new Intent().putExtra("beFrom", "01"));
        // Choosing a zero-day mode before any dates are set raises the term toast and leaves the
        // period empty.
        pick(form, R.id.et_fz_fenqi_type, 1);
        waitForToast("终止日期必须大于起始日期3个月");
        assertEquals("", text(form, R.id.et_fz_loanPeriod));
        pick(form, R.id.et_fz_fenqi_type, 0);
        // Clearing the prefilled merchant mobile makes the last check in the chain fail even after
        // all the others pass.
        type(form, R.id.et_fz_merchant_mobile, "");
        submit(form, "请输入姓名");
        type(form, R.id.et_fz_name, "赵敏");
        submit(form, "请填写手机号");
        type(form, R.id.et_fz_mobile, "1391234");
        submit(form, "手机号格式错误，请重新修改");
        type(form, R.id.et_fz_mobile, "13912345678");
        submit(form, "请输入身份证号");
        // This value differs from the accepted one only in its last character; the form rejects it
        // with the empty-field toast and puts focus back on the field.
        type(form, R.id.et_fz_bank, "110108199203184529");
        form.findViewById(R.id.btn_fz_next).performClick();
        assertTrue(form.findViewById(R.id.et_fz_bank).hasFocus());
        assertEquals("请输入身份证号", lastToast());
        type(form, R.id.et_fz_bank, "110108199203184528");
        submit(form, "请填写房屋面积");
        type(form, R.id.et_fz_area, "60");
        submit(form, "请选择开始时间");
        date(form, R.id.et_fz_start_time, YEAR, 5, 1);
        submit(form, "请选择结束时间");
        date(form, R.id.et_fz_end_time, YEAR, 4, 1);
        // An end date before the start date.
        submit(form, "结束时间必须大于开始时间");
        date(form, R.id.et_fz_end_time, YEAR, 12, 1);
        submit(form, "请输入月租金");
        type(form, R.id.et_fz_amount, ".");
        // Both "." and "0" count as a zero total.
        submit(form, "分期总额必须大于0，请重新调整分期");
        type(form, R.id.et_fz_amount, "0");
        submit(form, "分期总额必须大于0，请重新调整分期");
        type(form, R.id.et_fz_amount, "2500");
        submit(form, "请选择房屋所在区域");
        form.findViewById(R.id.et_fz_fitment_address).performClick();
        choose(0);
        submit(form, "请输入房屋详细地址");
        type(form, R.id.et_fz_rentAddress, "学院路1号");
        submit(form, "请选择房屋承租类型");
        pick(form, R.id.et_fz_chengzu_type, 0);
        submit(form, "请选择房屋分期期数");
        form.findViewById(R.id.et_fz_loanPeriod).performClick();
        choose(3);
        // Picking a period alone does not clear this check; the same toast remains until the
        // payment way is picked.
        submit(form, "请选择房屋分期期数");
        pick(form, R.id.et_fz_payment_way, 1);
        submit(form, "请选择用户支付方式");
        pick(form, R.id.et_fz_user_pay, 0);
        // The quote has to load before the form moves on to the agent-name check.
        waitFor(() -> !text(form, R.id.tv_fz_monthlyPayments).isEmpty());
        submit(form, "请填写签约经纪人姓名");
        type(form, R.id.et_fz_merchant_name, "李娜");
        submit(form, "请输入房租负责人联系方式");
        // None of the rejected submits started another screen.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** Edit mode, edit (PATCH) -> repayment preview with the details; a contract the server will not change stays, loading ended. */
    @Test
    public void editRentingContract() {
        startServer();
        signIn(FANG_PHONE, FANG_PASSWORD);
        // A state "01" contract keeps the mobile read-only (no key listener) but lets the name be
        // edited.
        NewContractFangActivity form = edit(FangPhotoStepsTest.rentingLoan("01"), "01");
        assertEquals("钱勇", text(form, R.id.et_fz_name));
        assertNull(((EditText) form.findViewById(R.id.et_fz_mobile)).getKeyListener());
        assertNotNull(((EditText) form.findViewById(R.id.et_fz_name)).getKeyListener());
        assertEquals("北京市北京市海淀区", text(form, R.id.et_fz_fitment_address));
        assertEquals("整月提单", text(form, R.id.et_fz_fenqi_type));
        assertEquals("12个月", text(form, R.id.tv_sumtime));
        type(form, R.id.et_fz_name, "钱永");
        // Edit mode still requires the agent name.
        submit(form, "请填写签约经纪人姓名");
        type(form, R.id.et_fz_merchant_name, "李娜");
        form.findViewById(R.id.btn_fz_next).performClick();
        Intent repay = nextStarted();
        assertEquals(FangRepayActivity.class.getName(), repay.getComponent().getClassName());
        // The edit path passes the loan details on to the repayment screen, and the server holds
        // the changed name.
        assertNotNull(repay.getSerializableExtra("loanDetails"));
        assertEquals("钱永", StandInServer.contract(repay.getStringExtra("loanId")).get("userName"));

        // In state "02" the name is locked too, and the server refuses the change.
        NewContractFangActivity locked = edit(FangPhotoStepsTest.rentingLoan("02"), "02");
        assertNull(((EditText) locked.findViewById(R.id.et_fz_name)).getKeyListener());
        type(locked, R.id.et_fz_merchant_name, "李娜");
        locked.findViewById(R.id.btn_fz_next).performClick();
        // There is nothing to wait for, so the test waits a fixed 2 seconds before checking that
        // nothing happened.
        long until = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > until);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(locked.isFinishing());
        // The loading dialog is closed after the refusal and the form stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the contract's detail as the list does and taps its edit button. */
    private static NewContractFangActivity edit(String id, String state) {
        // Opens the detail with "update" set to "true" and waits for its data to load, so the edit
        // button has loan details to pass on.
        ContractFangDetailsActivity detail = open(ContractFangDetailsActivity.class, new Intent().putExtra("loanId", id)
                .putExtra("contractType", state).putExtra("update", "true"));
        waitFor(() -> !text(detail, R.id.tv_fz_monthlyPayments).isEmpty());
        detail.findViewById(R.id.btn_next).performClick();
        // Opens the form with exactly the intent the detail screen started.
        return open(NewContractFangActivity.class, nextStarted());
    }

    private static void submit(Activity form, String toast) {
        form.findViewById(R.id.btn_fz_next).performClick();
        waitForToast(toast);
    }

    /** Turns the first wheel of the open picker to the option and confirms. */
    private static void choose(int option) {
        // Relies on the latest dialog being the picker that the previous click opened.
        turn(wheel(), option);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit).performClick();
    }

    private static NumberPicker wheel() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.options1);
    }
}

/*
 * Drives the renting contract detail screen against StandInServer, reusing the helpers imported
 * from ContractJiaDetailsActivityTest. The screen is opened with a loan id, a state and an update
 * flag. The state decides the title, the state banner, the QR block and the next button; the
 * loaded contract fills the fields and two photo grids; each section header folds its
 * ExpandLayout. The tests cover refused and rejected states, the QR for "02", the edit route for
 * "01" with update, and answers that leave the screen empty.
 */
package com.veltalia.online.ui.activity.fang;

import static com.veltalia.online.JobTestSupport.*;
import static com.veltalia.online.ui.activity.jia.ContractJiaDetailsActivityTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.GridView;

import com.veltalia.online.R;
import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.ui.activity.RefundInfoActivity;
import com.veltalia.online.ui.model.LoanDetailDAO;
import com.veltalia.online.ui.widget.ExpandLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContractFangDetailsActivityTest {
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /** A refused contract: title, reason, labels, every field, both grids, the sections fold, refund entry; a rejected one without a reason. */
    @Test
    public void refusedContract() {
        startServer();
        signIn(FANG_PHONE, FANG_PASSWORD);
        // A renting contract in state "06". Its id is reused for the refund entry and for the
        // forced answer at the end.
        String id = loan("renting", "06");
        ContractFangDetailsActivity d = open(ContractFangDetailsActivity.class, detail(id, "06", "false"));
        // State "06" shows the refusal banner, with the title "已拒绝", no QR block and no next
        // button.
        waitFor(() -> shown(d, R.id.rl_state_back));
        assertEquals("已拒绝", text(d, R.id.title_center));
        assertFalse(shown(d, R.id.code_layout));
        assertFalse(shown(d, R.id.btn_next));
        // Label and value sit in two views; joined, they read as one line with the contract's
        // reason.
        assertEquals("拒绝原因：租客信用评估未通过", text(d, R.id.tv_type) + text(d, R.id.tv_applyName));
        int[] ids = {R.id.tv_merchant_info, R.id.tv_t_title, R.id.merchant_principal_name, R.id.merchant_principal_phone,
                R.id.tv_name, R.id.tv_mobile, R.id.tv_idCard, R.id.tv_title, R.id.tv_currentName, R.id.tv_currentMobile,
                R.id.tv_fq_type_tv, R.id.tv_fz_rentAmountMonth, R.id.tv_fz_time, R.id.tv_fz_rentAddress,
                R.id.tv_fz_chengzu_type, R.id.tv_fz_paytype, R.id.tv_fz_amount, R.id.tv_fz_loanPeriod,
                R.id.tv_fz_monthlyPayments, R.id.tv_fz_payback, R.id.tv_fz_payment_type, R.id.tv_fz_poundage, R.id.tv_description};
        // Joining every field with '|' gives one assertion that shows exactly which field moved,
        // and an empty field still leaves its separator.
        StringBuilder fields = new StringBuilder();
        for (int field : ids) {
            fields.append(text(d, field)).append('|');
        }
        // The figures agree: 15000.00 / 6 = 2500, and adding the 75.00 poundage gives the 2575.00
        // monthly payment.
        assertEquals("地产公司信息|地产公司名称|签约经纪人|联系电话|郑浩|13900000023|110101199605053139|恒通房地产经纪有限公司|李娜|"
                + "13800000002|整月提单|2500|2027-01-05至2027-07-05|西三旗建材城中路12号|整租|押一付一|15000.00|6|2575.00|等额本息|"
                + "用户|75.00|暂无|", fields.toString());
        assertTrue(shown(d, R.id.ll_fz_poundage));
        // Each grid entry renders as label=URL; where the image host is joined to a stored path
        // that starts with a slash, hence the double slash.
        String img = "=https://img.example//seed/";
        assertEquals("合同甲乙方信息页" + img + "lease-1.png;房屋地址页" + img + "lease-2.png;房屋面积页" + img + "lease-3.png;"
                + "房租金额页" + img + "lease-4.png;签字盖章页" + img + "lease-5.png;", grid(d, R.id.scroll_grid_2));
        // Both optional agency pages have no photo, so their URL is the bare host plus a slash.
        assertEquals("委托合同首页" + img + "agency-1.png;委托合同地址页" + img + "agency-2.png;委托合同期限页" + img
                + "agency-3.png;委托合同金额页" + img + "agency-4.png;委托合同签章页" + img + "agency-5.png;"
                + "委托合同补充页1(非必选)=https://img.example/;委托合同补充页2(非必选)=https://img.example/;",
                grid(d, R.id.scroll_grid_3));

        // Pairs of header view and the ExpandLayout it folds. All start expanded, so one click
        // each collapses them.
        int[][] sections = {{R.id.user_control, R.id.expand_user}, {R.id.tv_merchant_info, R.id.expand_company},
                {R.id.contract_control, R.id.expand_contract}, {R.id.remark_info, R.id.expand_remark},
                {R.id.tv_2, R.id.fang_contract1}, {R.id.tv_3, R.id.fang_contract2}};
        for (int[] s : sections) {
            d.findViewById(s[0]).performClick();
            // The fold takes looper time, so a height of 0 is awaited before isExpanded is
            // checked.
            waitFor(() -> d.findViewById(s[1]).getHeight() == 0);
            assertFalse(((ExpandLayout) d.findViewById(s[1])).isExpanded());
        }
        d.findViewById(R.id.refund_info).performClick();
        Intent refund = nextStarted();
        assertEquals(RefundInfoActivity.class.getName(), refund.getComponent().getClassName());
        // The refund screen receives the raw loan id; it does the Base64 encoding itself.
        assertEquals(id, refund.getStringExtra("loanId"));
        d.findViewById(R.id.bar_left).performClick();
        assertTrue(d.isFinishing());

        // Forces a contract answer with only an id and a name, so state "04" has no reason to show
        // and the label stands alone as "驳回原因：".
        StandInServer.answer("loans/" + id, 200, "{\"status\":true,\"contract\":{\"id\":\"" + id + "\",\"userName\":\"郑浩\"}}");
        ContractFangDetailsActivity noReason = open(ContractFangDetailsActivity.class, detail(id, "04", "false"));
        waitFor(() -> text(noReason, R.id.tv_name).equals("郑浩"));
        assertEquals("驳回原因：", text(noReason, R.id.tv_type) + text(noReason, R.id.tv_applyName));
    }

    /** Other states: QR of the link through QrCodeRefreshEvent for "02", edit when update is "true"; no update, refusal. */
    @Test
    public void otherStatesAndRefusal() throws Exception {
        startServer();
        signIn(FANG_PHONE, FANG_PASSWORD);
        String id = loan("renting", "02");
        ContractFangDetailsActivity user = open(ContractFangDetailsActivity.class, detail(id, "02", "false"));
        assertEquals("待用户补全", text(user, R.id.title_center));
        assertTrue(shown(user, R.id.code_layout));
        // Reading the QR may throw until the image is drawn, so an exception counts as "not yet"
        // and the wait continues.
        waitFor(() -> {
            try {
                return link(id).equals(qr(user, R.id.code_img));
            } catch (Exception e) {
                return false;
            }
        });

        ContractFangDetailsActivity confirm = open(ContractFangDetailsActivity.class, detail(loan("renting", "07"), "07", "false"));
        waitFor(() -> text(confirm, R.id.tv_name).length() > 0);
        assertEquals("待确认", text(confirm, R.id.title_center));
        // The "07" contract's fq type reads "零天合并提单", and its refusal banner stays hidden.
        assertEquals("零天合并提单", text(confirm, R.id.tv_fq_type_tv));
        assertFalse(shown(confirm, R.id.rl_state_back));

        String open = loan("renting", "01");
        ContractFangDetailsActivity edit = open(ContractFangDetailsActivity.class, detail(open, "01", "true"));
        waitFor(() -> text(edit, R.id.tv_name).length() > 0);
        assertEquals("待商户补全", text(edit, R.id.title_center));
        assertTrue(shown(edit, R.id.btn_next));
        // With update "true" and state "01", the next button starts NewContractFangActivity with
        // the id, type "01", beFrom "02", fqType "02" and the loaded LoanDetailDAO, then finishes
        // the detail screen.
        edit.findViewById(R.id.btn_next).performClick();
        Intent next = nextStarted();
        assertEquals(NewContractFangActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(open, next.getStringExtra("loanId"));
        assertEquals("01", next.getStringExtra("type"));
        assertEquals("02", next.getStringExtra("beFrom"));
        assertEquals("02", next.getStringExtra("fqType"));
        assertEquals("钱勇", ((LoanDetailDAO) next.getSerializableExtra("loanDetails")).getContract().getUserName());
        assertTrue(edit.isFinishing());

        // The same intent without the update extra. Both this screen and the decoration contract
        // opened on the renting screen end up showing nothing.
        Intent noUpdate = detail(open, "01", "true");
        noUpdate.removeExtra("update");
        ContractFangDetailsActivity none = open(ContractFangDetailsActivity.class, noUpdate);
        ContractFangDetailsActivity other = open(ContractFangDetailsActivity.class, detail(loan("decoration", "01"), "01", "true"));
        // Waiting for the latest loading dialog to close means the answers are in before the empty
        // fields are checked.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(none, R.id.title_center) + text(none, R.id.tv_name));
        assertEquals("", text(other, R.id.tv_name));
        // A decoration contract on the renting screen leaves the lease grid with no entries.
        assertEquals(0, ((GridView) other.findViewById(R.id.scroll_grid_2)).getAdapter().getCount());
    }
}

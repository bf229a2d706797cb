/*
 * Robolectric tests of the decoration contract detail screen, plus public static helpers other
 * tests can reuse. Each test picks seed contracts from StandInServer by kind and state and opens
 * the screen with the extras the contract list would send. After waiting for the asynchronous
 * load, it checks titles, field texts, photo grids, the QR image, folding sections and the intents
 * that the refund and edit buttons start. qr reads a shown QR back by decoding, with ZXing, the
 * file that the image view's bitmap was created from.
 */
package com.veltalia.online.ui.activity.jia;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.veltalia.online.R;
import com.veltalia.online.serial.QrCodeRefreshEvent;
import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.ui.activity.RefundInfoActivity;
import com.veltalia.online.ui.model.LoanDetailDAO;
import com.veltalia.online.ui.widget.ExpandLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContractJiaDetailsActivityTest {
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /** The seed contract of this kind ("decoration"/"renting") and state. */
    public static String loan(String kind, String state) {
        // Takes the first match; if no seed contract matches, get() throws and the test fails.
        return StandInServer.contracts().stream().filter(l -> l.kind.equals(kind) && l.applyState.equals(state))
                .findFirst().get().id;
    }

    /** The extras the contract list opens a detail screen with; the list's QR link of the loan. */
    public static Intent detail(String loanId, String state, String update) {
        return new Intent().putExtra("loanId", loanId).putExtra("contractType", state).putExtra("update", update)
                .putExtra("imgUrl", link(loanId));
    }

    public static String link(String loanId) {
        // The path carries the Base64 of the id's UTF-8 bytes; for example "abc" becomes
        // ".../loan/YWJj/complete".
        return "https://store.lender.example/page/loan/"
                + Base64.getEncoder().encodeToString(loanId.getBytes(StandardCharsets.UTF_8)) + "/complete";
    }

    public static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The text the QR in the image view reads as (from the file it was decoded from), or null while it shows none. */
    public static String qr(Activity a, int id) throws Exception {
        // An image view without a bitmap shows no QR, which the test with a null "imgUrl" relies
        // on.
        if (!(((ImageView) a.findViewById(id)).getDrawable() instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
        // Pixels are read with ImageIO from the source path that Robolectric's shadow recorded for
        // the bitmap.
        BufferedImage image = ImageIO.read(new File(shadowOf(shown).getCreatedFromPath()));
        int w = image.getWidth(), h = image.getHeight();
        // getRGB returns packed ARGB values row by row with stride w, the layout
        // RGBLuminanceSource expects. If no QR is found, decode throws and the test fails.
        RGBLuminanceSource source = new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w));
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** The labels and the image URLs a photo grid shows. */
    public static String grid(Activity a, int id) {
        GridView grid = a.findViewById(id);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each cell fresh.
            View cell = grid.getAdapter().getView(i, null, grid);
            String image = String.valueOf(((SimpleDraweeView) cell.findViewById(R.id.iv_upimage)).getController());
            shown.append(((TextView) cell.findViewById(R.id.tv_hint)).getText()).append('=')
                    .append(image.replaceAll("(?s).*uri=([^,}]*).*", "$1")).append(';');
        }
        return shown.toString();
    }

    /** A rejected contract shows its title, reason, every field and both grids; sections fold; refund and edit. */
    @Test
    public void rejectedContract() {
        startServer();
        signIn(JIA_PHONE, JIA_PASSWORD);
        String id = loan("decoration", "04");
        ContractJiaDetailsActivity d = open(ContractJiaDetailsActivity.class, detail(id, "04", "true"));
        // This row appears only once a rejected contract has loaded.
        waitFor(() -> shown(d, R.id.rl_state_back));
        assertEquals("已驳回", text(d, R.id.title_center));
        assertFalse(shown(d, R.id.code_layou));
        assertEquals("驳回原因：装修合同金额页不清晰", text(d, R.id.tv_type) + text(d, R.id.tv_applyName));
        int[] ids = {R.id.tv_name, R.id.tv_mobile, R.id.tv_idCard, R.id.tv_title, R.id.tv_currentName, R.id.tv_currentMobile,
                R.id.tv_jz_homeAmount, R.id.tv_jz_loanAmount, R.id.tv_jz_loanPeriod, R.id.tv_jz_adviseAmount,
                R.id.tv_jz_advisePeriod, R.id.tv_jz_rentAddress, R.id.tv_jz_time, R.id.tv_jz_monthlyPayments,
                R.id.tv_jz_payback, R.id.tv_jz_payment_type, R.id.tv_jz_poundage, R.id.tv_description};
        StringBuilder fields = new StringBuilder();
        for (int field : ids) {
            fields.append(text(d, field)).append('|');
        }
        // Values are joined with '|'; the two empty slots are the advised amount and period, and
        // the address holds a line break between street and region.
        assertEquals("杨磊|13900000014|110105198707222387|安居装饰工程有限公司|张伟|13800000001|120000.0|100000|24|||"
                + "深南大道9999号15A\n广东省深圳市南山区|2027-01-01至2029-01-01|4166.67|等额本息|装修公司|600.00|暂无|", fields.toString());
        assertTrue(shown(d, R.id.ll_jz_poundage));
        assertEquals("装修合同双方信息页=https://img.example//seed/jia-1.png;装修房屋地址页=https://img.example//seed/jia-2.png;"
                + "装修合同金额页=https://img.example//seed/jia-3.png;装修合同签字盖章页=https://img.example//seed/jia-4.png;",
                grid(d, R.id.scroll_grid_6));
        assertEquals("装修首付款押金凭证=https://img.example//seed/jia-deposit.png;", grid(d, R.id.scroll_grid_11));

        int[][] sections = {{R.id.user_control, R.id.expand_user}, {R.id.tv_t_merchant_info, R.id.expand_company},
                {R.id.contract_control, R.id.expand_contract}, {R.id.remark_info, R.id.expand_remark},
                {R.id.tv_6, R.id.jia_contract1}, {R.id.tv_11, R.id.jia_contract2}};
        for (int[] s : sections) {
            d.findViewById(s[0]).performClick();
            // Each header folds its ExpandLayout; the test waits for the collapse to reach height
            // 0 before checking the flag.
            waitFor(() -> d.findViewById(s[1]).getHeight() == 0);
            assertFalse(((ExpandLayout) d.findViewById(s[1])).isExpanded());
        }
        d.findViewById(R.id.tv_6).performClick();
        // A second tap on a folded section opens it again.
        waitFor(() -> d.findViewById(R.id.jia_contract1).getHeight() > 0);

        d.findViewById(R.id.refund_info).performClick();
        Intent refund = nextStarted();
        assertEquals(RefundInfoActivity.class.getName(), refund.getComponent().getClassName());
        assertEquals(id, refund.getStringExtra("loanId"));

        assertTrue(shown(d, R.id.btn_next));
        d.findViewById(R.id.btn_next).performClick();
        Intent edit = nextStarted();
        assertEquals(NewContractJiaActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getStringExtra("loanId"));
        assertEquals("04", edit.getStringExtra("type"));
        assertEquals("02", edit.getStringExtra("beFrom"));
        assertEquals("01", edit.getStringExtra("fqType"));
        assertEquals("杨磊", ((LoanDetailDAO) edit.getSerializableExtra("loanDetails"))
                .getContract().getUserName());
        // Starting the edit form also closes the detail screen.
        assertTrue(d.isFinishing());
    }

    /** Other states: overdue row, QR of the link for "02" (again on QrCodeRefreshEvent; none without link), notes; refusal. */
    @Test
    public void otherStatesAndRefusal() throws Exception {
        startServer();
        signIn(JIA_PHONE, JIA_PASSWORD);
        ContractJiaDetailsActivity paid = open(ContractJiaDetailsActivity.class, detail(loan("decoration", "08"), "08", "false"));
        waitFor(() -> shown(paid, R.id.rl_state_back));
        assertEquals("已放款", text(paid, R.id.title_center));
        assertEquals("已逾期：3 天", text(paid, R.id.tv_type) + text(paid, R.id.tv_applyName));
        // With "update" set to "false", a paid-out contract shows the overdue row but no edit
        // button.
        assertFalse(shown(paid, R.id.btn_next));

        String id = loan("decoration", "02");
        ContractJiaDetailsActivity user = open(ContractJiaDetailsActivity.class, detail(id, "02", "false"));
        assertEquals("待用户补全", text(user, R.id.title_center));
        assertTrue(shown(user, R.id.code_layou));
        assertEquals(link(id), qr(user, R.id.code_img));
        Object first = ((ImageView) user.findViewById(R.id.code_img)).getDrawable();
        EventBus.getDefault().post(new QrCodeRefreshEvent());
        // Posting the event replaces the drawable with a new instance, and the new QR still
        // encodes the same link.
        waitFor(() -> ((ImageView) user.findViewById(R.id.code_img)).getDrawable() != first);
        assertEquals(link(id), qr(user, R.id.code_img));
        waitFor(() -> text(user, R.id.tv_name).length() > 0);
        // In this state the reason row stays hidden even after the fields load.
        assertFalse(shown(user, R.id.rl_state_back));

        ContractJiaDetailsActivity found = open(ContractJiaDetailsActivity.class,
                detail(id, "02", "false").putExtra("imgUrl", (String) null));
        assertTrue(shown(found, R.id.code_layou));
        // Without "imgUrl" the QR area is still shown but holds no bitmap.
        assertNull(qr(found, R.id.code_img));

        ContractJiaDetailsActivity open = open(ContractJiaDetailsActivity.class, detail(loan("decoration", "01"), "01", "true"));
        waitFor(() -> text(open, R.id.tv_name).length() > 0);
        assertEquals("待商户补全", text(open, R.id.title_center));
        assertEquals("客户周末方便联系", text(open, R.id.tv_description));

        ContractJiaDetailsActivity other = open(ContractJiaDetailsActivity.class, detail(loan("renting", "01"), "01", "true"));
        // A renting contract opened on this screen only waits for the loading dialog to close; its
        // fields and photo grid stay empty.
        waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(other, R.id.tv_name));
        assertEquals(0, ((GridView) other.findViewById(R.id.scroll_grid_6)).getAdapter().getCount());
    }
}

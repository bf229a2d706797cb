package com.veltalia.online.ui.activity.fang;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltalia.online.R;
import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.standin.State;
import com.veltalia.online.ui.activity.CodeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FangPhotoStepsTest {
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /** J43: the hand-held ID screen, started as the system would (nothing in the app starts it): empty slot refused, then a picked photo is uploaded and stored. */
    @Test
    public void handHeldIdPhoto() throws Exception {
        startServer();
        signIn(FANG_PHONE, FANG_PASSWORD);
        String id = rentingLoan("01");
        NewContractFangThreeActivity three = open(NewContractFangThreeActivity.class,
                new Intent().putExtra("loanId", id).putExtra("idcard", (String) null));
        three.findViewById(R.id.btn_submit).performClick();
        waitForToast("请上传手持身份证");
        String key = pick(three, 0);
        three.findViewById(R.id.btn_submit).performClick();
        nextStarted(CodeActivity.class);
        assertEquals(key, StandInServer.contract(id).get("identityHold"));
    }

    /** J38 (unsealed store), J40 lease photos (5 slots, both checks), J42 agency photos (first 5 required) -> QR screen. */
    @Test
    public void unsealedStoreLeaseThenAgencyPhotos() throws Exception {
        startServer();
        signIn(FANG_PHONE, FANG_PASSWORD);
        String id = rentingLoan("01");
        FangRepayActivity repay = open(FangRepayActivity.class,
                new Intent().putExtra("beFrom", "01").putExtra("fqType", "02").putExtra("loanId", id));
        waitFor(() -> ((TextView) repay.findViewById(R.id.total_tv)).getText().toString().startsWith("合计还款金额  "));
        assertEquals(10, ((ListView) repay.findViewById(R.id.infoList)).getAdapter().getCount());
        repay.findViewById(R.id.confirm_tv).performClick();
        Intent toLease = nextStarted(NewContractFangOneActivity.class);
        assertTrue(exits(open(NewContractFangOneActivity.class, new Intent(toLease)), "是"));
        NewContractFangOneActivity lease = open(NewContractFangOneActivity.class, toLease);
        String[] keys = new String[5];
        keys[0] = pick(lease, 0);
        assertFalse(exits(lease, "否"));
        lease.findViewById(R.id.btn_submit).performClick();
        waitForToast("租赁合同资料不全");
        for (int n = 1; n < 5; n++) {
            keys[n] = pick(lease, n);
        }
        lease.findViewById(R.id.btn_submit).performClick();
        NewContractFangTwoActivity agency = open(NewContractFangTwoActivity.class, nextStarted(NewContractFangTwoActivity.class));
        State.Loan loan = StandInServer.contract(id);
        assertArrayEquals(keys, new String[]{loan.get("leaseInfo"), loan.get("leaseAddress"), loan.get("leaseArea"),
                loan.get("leaseRent"), loan.get("leaseStamp")});
        for (int n = 0; n < 4; n++) {
            keys[n] = pick(agency, n);
        }
        agency.findViewById(R.id.btn_submit).performClick();
        waitForToast("房屋委托合同资料不全");
        keys[4] = pick(agency, 4);
        agency.findViewById(R.id.btn_submit).performClick();
        nextStarted(CodeActivity.class);
        assertArrayEquals(keys, new String[]{loan.get("agencyInfo"), loan.get("agencyAddress"), loan.get("agencyDate"),
                loan.get("agencyRent"), loan.get("agencyStamp")});
        assertEquals("02", loan.applyState);
        assertTrue(StandInServer.uploads().size() >= 10);
    }

    /** J38, J40, J42 when editing (beFrom "02"): the slots come filled from the contract, one photo is replaced. */
    @Test
    public void editedContractKeepsItsPhotos() throws Exception {
        startServer();
        signIn(FANG_PHONE, FANG_PASSWORD);
        String id = rentingLoan("02");
        ContractFangDetailsActivity detail = open(ContractFangDetailsActivity.class, new Intent().putExtra("loanId", id)
                .putExtra("contractType", "02").putExtra("update", "true"));
        waitFor(() -> ((TextView) detail.findViewById(R.id.tv_fz_monthlyPayments)).getText().length() > 0);
        detail.findViewById(R.id.btn_next).performClick();
        Intent edit = nextStarted(NewContractFangActivity.class);
        open(FangRepayActivity.class, new Intent().putExtra("beFrom", "02").putExtra("loanId", id)
                .putExtra("loanDetails", edit.getSerializableExtra("loanDetails"))).findViewById(R.id.confirm_tv).performClick();
        NewContractFangOneActivity lease = open(NewContractFangOneActivity.class, nextStarted(NewContractFangOneActivity.class));
        String stamp = pick(lease, 4);
        lease.findViewById(R.id.btn_submit).performClick();
        NewContractFangTwoActivity agency = open(NewContractFangTwoActivity.class, nextStarted(NewContractFangTwoActivity.class));
        agency.findViewById(R.id.btn_submit).performClick();
        nextStarted(CodeActivity.class);
        State.Loan loan = StandInServer.contract(id);
        assertEquals("/seed/lease-1.png", loan.get("leaseInfo"));
        assertEquals(stamp, loan.get("leaseStamp"));
        assertEquals("/seed/agency-5.png", loan.get("agencyStamp"));
    }

    /** J38 (sealed store: without upload straight to the QR screen), J41 the sealed store's lease photo step -> QR screen. */
    @Test
    public void sealedStoreRoutes() throws Exception {
        startServer();
        StandInServer.accounts().get(FANG_PHONE).isSeal = true;
        signIn(FANG_PHONE, FANG_PASSWORD);
        String id = rentingLoan("01");
        Intent toRepay = new Intent().putExtra("beFrom", "01").putExtra("fqType", "02").putExtra("loanId", id);
        open(FangRepayActivity.class, toRepay).findViewById(R.id.confirm_tv).performClick();
        nextStarted(CodeActivity.class);

        StandInServer.accounts().get(FANG_PHONE).isUploadLeaseContract = true;
        signIn(FANG_PHONE, FANG_PASSWORD);
        open(FangRepayActivity.class, toRepay).findViewById(R.id.confirm_tv).performClick();
        Intent toLease = nextStarted(NewContractFangOneUpLoadActivity.class);
        assertTrue(exits(open(NewContractFangOneUpLoadActivity.class, new Intent(toLease)), "是"));
        NewContractFangOneUpLoadActivity lease = open(NewContractFangOneUpLoadActivity.class, toLease);
        lease.findViewById(R.id.btn_submit).performClick();
        waitForToast("租赁合同资料不全");
        String[] keys = new String[5];
        for (int n = 0; n < 5; n++) {
            keys[n] = pick(lease, n);
        }
        assertFalse(exits(lease, "否"));
        lease.findViewById(R.id.btn_submit).performClick();
        nextStarted(CodeActivity.class);
        State.Loan loan = StandInServer.contract(id);
        assertArrayEquals(keys, new String[]{loan.get("leaseInfo"), loan.get("leaseAddress"), loan.get("leaseArea"),
                loan.get("leaseRent"), loan.get("leaseStamp")});
    }

    static String rentingLoan(String state) {
        for (State.Loan l : StandInServer.contracts()) {
            if (l.kind.equals("renting") && l.applyState.equals(state)) {
                return l.id;
            }
        }
        throw new AssertionError("no renting loan in state " + state);
    }

    /** Taps slot n, picks a small real image from the gallery and waits until it is uploaded into the slot; returns its path. */
    static String pick(Activity screen, int n) throws Exception {
        RecyclerView grid = screen.findViewById(R.id.scroll_grid);
        grid.scrollToPosition(n);
        waitFor(() -> grid.findViewHolderForAdapterPosition(n) != null);
        grid.findViewHolderForAdapterPosition(n).itemView.performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_gallery).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
        File image = new File(app().getCacheDir(), "slot" + n + ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        String[] path = new String[1];
        waitFor(() -> {
            RecyclerView.ViewHolder slot = grid.findViewHolderForAdapterPosition(n);
            Object tag = slot == null ? null : slot.itemView.findViewById(R.id.iv_upimage).getTag();
            return tag != null && !"".equals(path[0] = tag.toString());
        });
        return path[0];
    }
}

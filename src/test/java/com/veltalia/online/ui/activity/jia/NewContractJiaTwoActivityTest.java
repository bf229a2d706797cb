/*
 * Tests step two, the deposit proof, reached by submitting step one with the helpers of
 * NewContractJiaOneActivityTest. A fresh contract needs one uploaded deposit photo before its
 * submit starts the QR screen and moves the server record to state "02". An edited contract brings
 * its seeded photos and deposit and sends them again unchanged. Refused submits and failed uploads
 * leave the screen, and the deposit it shows, as they were.
 */
package com.veltalia.online.ui.activity.jia;

import static com.veltalia.online.JobTestSupport.*;
import static com.veltalia.online.ui.activity.jia.NewContractJiaActivityTest.openEdit;
import static com.veltalia.online.ui.activity.jia.NewContractJiaActivityTest.seed;
import static com.veltalia.online.ui.activity.jia.NewContractJiaOneActivityTest.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.veltalia.online.R;
import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.standin.State;
import com.veltalia.online.ui.activity.CodeActivity;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewContractJiaTwoActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void signedIn() {
        // Mounted storage lets both steps save their photos.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        startServer();
        signIn(JIA_PHONE, JIA_PASSWORD);
    }

    /** After step 2 the deposit proof is required, uploaded and sent; the QR screen follows and the contract has its photos. */
    @Test
    public void depositProofToQr() throws IOException {
        State.Loan loan = seed("黄强");
        NewContractJiaOneActivity one = open(NewContractJiaOneActivity.class, new Intent().putExtra("beFrom", "01").putExtra("loanId", loan.id));
        String contract = upload(one, 0, R.id.tv_gallery, jpeg(tmp, 40, 30));
        one.findViewById(R.id.btn_submit).performClick();
        NewContractJiaTwoActivity two = open(NewContractJiaTwoActivity.class, nextStarted(NewContractJiaTwoActivity.class));
        // Step two is opened with the intent step one started; its grid holds a single slot.
        assertEquals(1, grid(two).getAdapter().getItemCount());
        // Submitting with that slot empty is refused with a toast.
        two.findViewById(R.id.btn_submit).performClick();
        waitForToast("押金凭证资料不全");
        String deposit = upload(two, 0, R.id.tv_gallery, jpeg(tmp, 30, 40));
        two.findViewById(R.id.btn_submit).performClick();
        Intent qr = nextStarted(CodeActivity.class);
        assertEquals(CodeActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals(loan.id, qr.getStringExtra("loanId"));
        assertTrue(two.isFinishing());
        // Step one's photo is the contract's only attachment, and the deposit path is stored in
        // decorateDeposit.
        assertEquals(Arrays.asList(contract), loan.attach);
        assertEquals(deposit, loan.get("decorateDeposit"));
        // Submitting step two also moves the server record to state "02".
        assertEquals("02", loan.applyState);
    }

    /** Edit: the contract's photos and deposit come prefilled and are sent again as they are. */
    @Test
    public void editKeepsPhotos() {
        State.Loan loan = seed("杨磊");
        ContractJiaDetailsActivity detail = open(ContractJiaDetailsActivity.class, new Intent()
                .putExtra("loanId", loan.id).putExtra("contractType", loan.applyState).putExtra("update", "true"));
        waitFor(() -> loan.get("userName").equals(text(detail, R.id.tv_name)));
        detail.findViewById(R.id.btn_next).performClick();
        Intent form = nextStarted();
        // The detail screen's intent, with its extras, opens step one directly. The form activity
        // itself is skipped.
        NewContractJiaOneActivity one = open(NewContractJiaOneActivity.class, new Intent(form));
        // Five grid items: the four seeded photos counted below, plus one more slot.
        assertEquals(5, grid(one).getAdapter().getItemCount());
        assertEquals("/seed/jia-2.png", path(one, 1));
        // The server's attachments, and further down its deposit, are cleared, so the final values
        // can only come from the submits.
        loan.attach.clear();
        one.findViewById(R.id.btn_submit).performClick();
        NewContractJiaTwoActivity two = open(NewContractJiaTwoActivity.class, nextStarted(NewContractJiaTwoActivity.class));
        assertEquals("/seed/jia-deposit.png", path(two, 0));
        loan.fields.put("decorateDeposit", "");
        two.findViewById(R.id.btn_submit).performClick();
        nextStarted(CodeActivity.class);
        assertEquals(4, loan.attach.size());
        assertEquals("/seed/jia-deposit.png", loan.get("decorateDeposit"));
    }

    /** Failures: a contract that can no longer change refuses the submit (its message, the screen stays); a failed
     * token reply, no network and a refused upload hide the loading and keep the deposit shown. */
    @Test
    public void depositRefusals() throws IOException {
        State.Loan loan = seed("杨磊");
        // openEdit is reused only to obtain the form's intent; step one is then opened with a copy
        // of it.
        NewContractJiaOneActivity one = open(NewContractJiaOneActivity.class, new Intent(openEdit(loan).getIntent()));
        one.findViewById(R.id.btn_submit).performClick();
        NewContractJiaTwoActivity two = open(NewContractJiaTwoActivity.class, nextStarted(NewContractJiaTwoActivity.class));
        // State "07" makes the server refuse the submit. The screen shows the message and stays
        // open.
        loan.applyState = "07";
        two.findViewById(R.id.btn_submit).performClick();
        waitForToast("当前状态不可修改");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(two.isFinishing());
        // The upload failures that follow are a FAIL token reply, a 502 from the token route, a
        // stopped server, and a 401 from the upload host. Each one waits for the loading to close.
        StandInServer.answer("image.example/jsp", 200, "{\"token\":\"\",\"state\":\"FAIL\"}");
        answer(two, 0, R.id.tv_gallery, jpeg(tmp, 30, 40));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        StandInServer.answer("image.example/jsp", 502, "<html>Bad Gateway</html>");
        answer(two, 0, R.id.tv_gallery, jpeg(tmp, 30, 40));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        StandInServer.stop();
        try {
            answer(two, 0, R.id.tv_gallery, jpeg(tmp, 30, 40));
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            StandInServer.start();
        }
        StandInServer.answer("qiniup.com", 401, "{\"error\":\"expired token\"}");
        answer(two, 0, R.id.tv_gallery, jpeg(tmp, 30, 40));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // After all four failures the seeded deposit is still the one shown.
        assertEquals("/seed/jia-deposit.png", path(two, 0));
    }
}

/*
 * Shows the read-only details of one decoration-loan contract, chosen by the loanId extra, and
 * lets the user go on to edit it. onCreate reads the intent extras and uses them to set the title
 * and the next button's visibility. It then starts the network fetch in getData and builds the
 * attachment grids and click listeners in initViews. The fetched LoanDetailDAO fills the text
 * fields, the optional reason or overdue row and the two attachment lists, and is kept so the next
 * button can pass it on. While the activity lives it is registered on the default EventBus, and a
 * QrCodeRefreshEvent makes onHandler redraw the QR image from the imgUrl extra.
 */
package com.veltalia.online.ui.activity.jia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import com.google.zxing.WriterException;
import com.facebook.drawee.view.SimpleDraweeView;
import com.veltalia.online.R;
import com.veltalia.online.adapter.UploadImageAdapter;
import com.veltalia.online.config.AppConstants;
import com.veltalia.online.serial.QrCodeRefreshEvent;
import com.veltalia.online.ui.MainApp;
import com.veltalia.online.ui.activity.BaseActivity;
import com.veltalia.online.ui.activity.RefundInfoActivity;
import com.veltalia.online.ui.model.AttachEntity;
import com.veltalia.online.ui.model.ContractBean;
import com.veltalia.online.ui.model.LoanDetailDAO;
import com.veltalia.online.ui.widget.ExpandLayout;
import com.veltalia.online.ui.widget.NoScrollGridView;
import com.veltalia.online.util.AppUtils;
import com.veltalia.online.util.IntentUtil;
import com.veltalia.online.util.Logger;
import com.veltalia.online.util.zxing.encoding.QrCodeUtils;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 装修合同查看详情
 */

public final class ContractJiaDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra that keys the detail request in getData and is also sent by the next and refund
     * buttons.
     */
    private String loanId;
    private String[] bankNames;//所有银行的名字集合
    private String[] bankValues;//所有银行缩写英文集合
    /**
     * Image paths taken from the contract's attachment entities; filled in onLoanDetail and handed
     * to adapter06 in initViews.
     */
    private final ArrayList<String> attachPaths06 = new ArrayList<>();
    /**
     * Receives at most the one decorate-deposit path added in onLoanDetail; handed to adapter11.
     */
    private final ArrayList<String> attachPaths11 = new ArrayList<>();
    /**
     * Maps each entry of arr_bank_vlue to the entry at the same index of arr_bank_name; built once
     * in initViews.
     */
    private final HashMap<String, String> bankNameMap = new HashMap<>();
    /**
     * Fixed slot labels for the two grids: four for the contract pages and one for the deposit
     * voucher.
     */
    private List<String> items06, items11;
    private UploadImageAdapter adapter06, adapter11;
    /**
     * Null until a response with a true status arrives; the next button passes whatever it holds
     * at click time.
     */
    private LoanDetailDAO loanDetails;
    /**
     * Audit reason from the contract, shown in the reason row for the rejected and refused codes.
     */
    private String auditReason;
    /**
     * Raw "update" extra; compared case-insensitively with "true" to decide whether the next
     * button is shown.
     */
    private String updateFlag;
    /**
     * Status code from the intent; it picks the title in onCreate and the reason row in
     * onLoanDetail, and is sent on as "type".
     */
    private String contractType;
    /**
     * Content encoded into the QR image; when it is null or empty, no QR is drawn either in
     * onCreate or on refresh.
     */
    private String imgUrl;
    /**
     * Used where the code needs a Context: for cache paths, resources and starting the refund
     * screen.
     */
    private WeakReference<Activity> activityRef;


    /**
     * Runs setup in a fixed order: extras and title first, then the fetch, then initViews, which
     * creates the adapters that the fetched data later updates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_jia_details);
        // Paired with EventBus.getDefault().unregister(this) in onDestroy; onHandler below is the annotated handler for
        // this activity.
        EventBus.getDefault().register(this);
        activityRef = new WeakReference<>(this);

        // A NullPointerException anywhere in this block, such as one from a missing "update" or
        // "loanId" extra, skips the rest of it, fetch included. initViews below still runs, so the
        // screen then shows with empty fields.
        try {
            // Sets fqType from getObject under the fqType key with an empty default; the next
            // button later passes it on as "fqType".
            setFqType(getObject(AppConstants.INSTANCE.getFqTypeKey(), ""));
            loanId = getIntent().getStringExtra("loanId");
            contractType = getIntent().getStringExtra("contractType");
            imgUrl = getIntent().getStringExtra("imgUrl");
            updateFlag = getIntent().getStringExtra("update");


            // Without an "update" extra this throws, which jumps straight to the catch below and
            // skips the title and the fetch.
            Objects.requireNonNull(updateFlag);
            if (updateFlag.equalsIgnoreCase("true")) {
                Button btn_next = (Button) findViewById(R.id.btn_next);
                btn_next.setVisibility(View.VISIBLE);
            } else {
                Button btn_next = (Button) findViewById(R.id.btn_next);
                btn_next.setVisibility(View.GONE);
            }

            // Each listed code sets one fixed title, and codes 04, 09 and 13 share the same one.
            // An unlisted code or a null type leaves the layout's title unchanged. Only code 02
            // also shows the code layout and draws a QR.
            if (contractType != null) {
                switch (contractType) {
                    case "01": {
                        TextView title_center = (TextView) findViewById(R.id.title_center);
                        title_center.setText("待商户补全");
                    }
                    break;
                    case "02": {
                        TextView title_center = (TextView) findViewById(R.id.title_center);
                        title_center.setText("待用户补全");
                        LinearLayout code_layou = (LinearLayout) findViewById(R.id.code_layou);
                        code_layou.setVisibility(View.VISIBLE);

                        // The QR is encoded from imgUrl, with the codelogo bitmap, into a file and
                        // then decoded back from that file into the image view.
                        if (imgUrl != null && !"".equals(imgUrl)) {

                            // The file name carries the current time in milliseconds, so each draw
                            // writes a new file in the cache directory instead of overwriting an
                            // earlier one.
                            String qrFileUrl = AppUtils.getFileCachePath(activityRef.get())
                                    + java.io.File.separator + "qr_" + System.currentTimeMillis() +
                                    ".jpg";
                            try {
                                QrCodeUtils.createQrImage(imgUrl, BitmapFactory.decodeResource(activityRef.get().getResources(), R.mipmap.codelogo), qrFileUrl);
                                SimpleDraweeView code_img = (SimpleDraweeView) findViewById(R.id.code_img);
                                code_img.setImageBitmap(BitmapFactory.decodeFile(qrFileUrl));
                            } catch (WriterException writerException) {
                                writerException.printStackTrace();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                    case "03": {
                        TextView title_center = (TextView) findViewById(R.id.title_center);
                        title_center.setText("放款中");
                    }
                    break;
                    case "04": {
                        TextView title_center = (TextView) findViewById(R.id.title_center);
                        title_center.setText("已驳回");
                    }
                    break;
                    case "05": {
                        TextView title_center = (TextView) findViewById(R.id.title_center);
                        title_center.setText("已取消");
                    }
                    break;
                    case "06": {
                        TextView title_center = (TextView) findViewById(R.id.title_center);
                        title_center.setText("已拒绝");
                    }
                    break;
                    case "07": {
                        TextView title_center = (TextView) findViewById(R.id.title_center);
                        title_center.setText("待确认");
                    }
                    break;
                    case "08": {
                        TextView title_center = (TextView) findViewById(R.id.title_center);
                        title_center.setText("已放款");
                    }
                    break;
                    case "09": {
                        TextView title_center = (TextView) findViewById(R.id.title_center);
                        title_center.setText("已驳回");
                    }
                    break;
                    case "10": {
                        TextView title_center = (TextView) findViewById(R.id.title_center);
                        title_center.setText("待审核");
                    }
                    break;
                    case "11": {
                        TextView title_center = (TextView) findViewById(R.id.title_center);
                        title_center.setText("已结清");
                    }
                    break;
                    case "13": {
                        TextView title_center = (TextView) findViewById(R.id.title_center);
                        title_center.setText("已驳回");
                    }
                    break;

                }
            }
            // Started before initViews. The response is handled on the main thread, which stays
            // busy until onCreate returns, so the adapters exist by the time data arrives.
            getData();
        } catch (NullPointerException e) {
            e.printStackTrace();

        }

        // Placed outside the try so the grids and listeners are set up even when an extra is
        // missing.
        initViews();
    }

    /**
     * ui相关控件初始化
     */
    private void initViews() {
        // Arrays.asList gives fixed-size label lists; their sizes set how many slots each grid is
        // built around.
        items06 = Arrays.asList("装修合同双方信息页", "装修房屋地址页", "装修合同金额页", "装修合同签字盖章页");
        items11 = Arrays.asList("装修首付款押金凭证");
        adapter06 = new UploadImageAdapter(this, attachPaths06, items06);
        adapter11 = new UploadImageAdapter(this, attachPaths11, items11);
        NoScrollGridView scroll_grid_6 = (NoScrollGridView) findViewById(R.id.scroll_grid_6);
        scroll_grid_6.setAdapter(adapter06);
        NoScrollGridView scroll_grid_11 = (NoScrollGridView) findViewById(R.id.scroll_grid_11);
        scroll_grid_11.setAdapter(adapter11);

        bankNames = getResources().getStringArray(R.array.arr_bank_name);
        bankValues = getResources().getStringArray(R.array.arr_bank_vlue);
        // The loop is bounded by bankNames, so arr_bank_vlue needs at least as many entries or an
        // ArrayIndexOutOfBoundsException is thrown. A repeated value keeps the name from its last
        // index.
        for (int i = 0, size = bankNames.length; i < size; i++) {
            bankNameMap.put(bankValues[i], bankNames[i]);
        }

        // All ten views share this activity as their listener, and onClick tells them apart by id.
        findViewById(R.id.bar_left).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
        findViewById(R.id.rl_state_back).setOnClickListener(this);
        findViewById(R.id.user_control).setOnClickListener(this);
        findViewById(R.id.tv_t_merchant_info).setOnClickListener(this);
        findViewById(R.id.remark_info).setOnClickListener(this);
        findViewById(R.id.refund_info).setOnClickListener(this);
        findViewById(R.id.tv_6).setOnClickListener(this);
        findViewById(R.id.tv_11).setOnClickListener(this);
        findViewById(R.id.contract_control).setOnClickListener(this);


    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        // Ids with no case here, such as rl_state_back, do nothing when clicked.
        switch (v.getId()) {

            case R.id.bar_left: //标题左边图片按钮
                finish();
                break;
            case R.id.btn_next://下一页
                // Opens the edit screen with the current loan data and then finishes this one, so
                // pressing back in the editor does not return here.
                Intent intent = new Intent(this, NewContractJiaActivity.class);
                intent.putExtra("loanId", loanId);
                intent.putExtra("fqType", getFqType());
                intent.putExtra("type", contractType);
                // Sent as an intent extra; it is null if the button is tapped before a successful
                // response.
                intent.putExtra("loanDetails", loanDetails);
                intent.putExtra("beFrom", AppConstants.INSTANCE.getFromEditContract());
                startActivity(intent);
                finish();
                break;
            case R.id.user_control://用户信息
                // The six toggle cases follow one pattern: toggle the section, then set the row's
                // right-hand arrow to menu_open if it is now expanded and to menu_close otherwise.
                ExpandLayout expandLayout = (ExpandLayout) findViewById(R.id.expand_user);
                expandLayout.toggle();
                Drawable drawableUser = expandLayout.isExpanded() ? getResources().getDrawable(R.mipmap.menu_open) : getResources().getDrawable(R.mipmap.menu_close);
                // setCompoundDrawables uses the drawable's own bounds, so they are set to its
                // minimum size first; without this the arrow would have empty bounds.
                drawableUser.setBounds(0, 0, drawableUser.getMinimumWidth(), drawableUser.getMinimumHeight());
                TextView user_control = (TextView) findViewById(R.id.user_control);
                user_control.setCompoundDrawables(null, null, drawableUser, null);
                break;
            case R.id.tv_t_merchant_info://商户门店信息
                expandLayout = (ExpandLayout) findViewById(R.id.expand_company);
                expandLayout.toggle();
                Drawable drawableMerchant = expandLayout.isExpanded() ? getResources().getDrawable(R.mipmap.menu_open) : getResources().getDrawable(R.mipmap.menu_close);
                drawableMerchant.setBounds(0, 0, drawableMerchant.getMinimumWidth(), drawableMerchant.getMinimumHeight());
                TextView tv_t_merchant_info = (TextView) findViewById(R.id.tv_t_merchant_info);
                tv_t_merchant_info.setCompoundDrawables(null, null, drawableMerchant, null);
                break;
            case R.id.contract_control://合同详情
                expandLayout = (ExpandLayout) findViewById(R.id.expand_contract);
                expandLayout.toggle();
                Drawable drawableC = expandLayout.isExpanded() ? getResources().getDrawable(R.mipmap.menu_open) : getResources().getDrawable(R.mipmap.menu_close);
                drawableC.setBounds(0, 0, drawableC.getMinimumWidth(), drawableC.getMinimumHeight());
                TextView contract_control = (TextView) findViewById(R.id.contract_control);
                contract_control.setCompoundDrawables(null, null, drawableC, null);
                break;
            case R.id.remark_info://备注信息
                expandLayout = (ExpandLayout) findViewById(R.id.expand_remark);
                expandLayout.toggle();
                Drawable drawableRemark = expandLayout.isExpanded() ? getResources().getDrawable(R.mipmap.menu_open) : getResources().getDrawable(R.mipmap.menu_close);
                drawableRemark.setBounds(0, 0, drawableRemark.getMinimumWidth(), drawableRemark.getMinimumHeight());
                TextView remark_info = (TextView) findViewById(R.id.remark_info);
                remark_info.setCompoundDrawables(null, null, drawableRemark, null);
                break;
            case R.id.tv_6://装修合同附件
                expandLayout = (ExpandLayout) findViewById(R.id.jia_contract1);
                expandLayout.toggle();
                Drawable drawableTV6 = expandLayout.isExpanded() ? getResources().getDrawable(R.mipmap.menu_open) : getResources().getDrawable(R.mipmap.menu_close);
                drawableTV6.setBounds(0, 0, drawableTV6.getMinimumWidth(), drawableTV6.getMinimumHeight());
                TextView tv_6 = (TextView) findViewById(R.id.tv_6);
                tv_6.setCompoundDrawables(null, null, drawableTV6, null);
                break;
            case R.id.tv_11://装修首付款押金凭证
                expandLayout = (ExpandLayout) findViewById(R.id.jia_contract2);
                expandLayout.toggle();
                Drawable drawableTV11 = expandLayout.isExpanded() ? getResources().getDrawable(R.mipmap.menu_open) : getResources().getDrawable(R.mipmap.menu_close);
                drawableTV11.setBounds(0, 0, drawableTV11.getMinimumWidth(), drawableTV11.getMinimumHeight());
                TextView tv_11 = (TextView) findViewById(R.id.tv_11);
                tv_11.setCompoundDrawables(null, null, drawableTV11, null);
                break;

            case R.id.refund_info:  //退单信息
                // Opens RefundInfoActivity, passing loanId under the "loanId" key.
                IntentUtil.startActivity(activityRef.get(), RefundInfoActivity.class, "loanId", loanId);
                break;
        }
    }

    /**
     * Requests the decoration loan for loanId with the user's phone, token and user id. The
     * request runs on the io scheduler and its result is handled on the main thread.
     */
    private void getData() {
        // Hidden again in onError or at the start of onLoanDetail; onComplete leaves it alone.
        showLoading();
        // A null loanId throws here before the request is built, and the exception reaches the
        // catch in onCreate.
        Objects.requireNonNull(loanId);
        MainApp.Companion.getApiService().getDecorationLoan(getTelphone(),
                getToken(),
                getUserId(),
                loanId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    // A failed request hides the loading view, logs the message and passes the
                    // error to AppUtils.handleError; no fields are filled.
                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        Logger.e("error", e.getMessage());
                        AppUtils.handleError(e);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    // Each response item is cast to LoanDetailDAO and passed to onLoanDetail below.
                    @Override
                    public void onNext(Object o) {
                        onLoanDetail((LoanDetailDAO) o);
                    }


                    // Fills the screen from one response. Nothing is filled unless getStatus is
                    // true; in that case the contract is read and its fields are copied into the
                    // views one by one.
                    public void onLoanDetail(LoanDetailDAO data) {
                        hideLoading();
                        ContractBean contract = null;
                        if (data.getStatus()) {
                            Logger.e("applystate", contractType);
                            // Stored before any view is filled, so the next button has the data
                            // from this point on.
                            loanDetails = data;
                            contract = data.getContract();
                            auditReason = contract.getAuditReason();
                            int overDueDay = contract.getOverDueDay();
                            // At most one row is chosen: the rejection reason for codes 04, 09 and
                            // 13, the refusal reason for 06, and otherwise the overdue day count
                            // when it is above zero. In any other case rl_state_back keeps its
                            // layout visibility.
                            if ("04".equals(contractType)
                                    || "09".equals(contractType)
                                    || "13".equals(contractType)) {
                                TextView textView = (TextView) findViewById(R.id.tv_type);
                                textView.setText("驳回原因：");
                                textView = (TextView) findViewById(R.id.tv_applyName);
                                StringBuilder builder = new StringBuilder();
                                String reason = auditReason;
                                // A null audit reason throws here. Appending the empty string
                                // leaves the text equal to the reason itself.
                                Objects.requireNonNull(reason);

                                textView.setText(builder.append(reason).append("").toString());
                                RelativeLayout stateBack = (RelativeLayout) findViewById(R.id.rl_state_back);
                                stateBack.setVisibility(View.VISIBLE);
                            } else if ("06".equals(contractType)) {
                                TextView textView = (TextView) findViewById(R.id.tv_type);
                                textView.setText("拒绝原因：");
                                textView = (TextView) findViewById(R.id.tv_applyName);
                                StringBuilder builder = new StringBuilder();
                                String reason = auditReason;
                                Objects.requireNonNull(reason);
                                textView.setText(builder.append(reason).append("").toString());
                                RelativeLayout stateBack = (RelativeLayout) findViewById(R.id.rl_state_back);
                                stateBack.setVisibility(View.VISIBLE);
                            } else if (overDueDay > 0) {
                                TextView textView = (TextView) findViewById(R.id.tv_type);
                                textView.setText("已逾期：");
                                textView = (TextView) findViewById(R.id.tv_applyName);
                                StringBuilder builder = new StringBuilder();
                                // For example, an overDueDay of 3 is shown as "3 天".
                                textView.setText(builder.append(String.valueOf(overDueDay)).append(" 天").toString());
                                RelativeLayout stateBack = (RelativeLayout) findViewById(R.id.rl_state_back);
                                stateBack.setVisibility(View.VISIBLE);
                            }

                            Logger.e("applystate", contract.getUserName());
                            TextView tv_name = (TextView) findViewById(R.id.tv_name);
                            tv_name.setText(contract.getUserName());
                            Logger.e("applystate", contractType);
                            TextView tv_mobile = (TextView) findViewById(R.id.tv_mobile);
                            tv_mobile.setText(contract.getUserCellphone());
                            TextView tv_idCard = (TextView) findViewById(R.id.tv_idCard);
                            tv_idCard.setText(contract.getUserIdentityCard());
                            TextView tv_currentName = (TextView) findViewById(R.id.tv_currentName);
                            tv_currentName.setText(contract.getAgentName());
                            TextView tv_currentMobile = (TextView) findViewById(R.id.tv_currentMobile);
                            tv_currentMobile.setText(contract.getAgentCellphone());
                            TextView tvDescription;
                            // A null or empty note shows a fixed placeholder text instead.
                            if (contract.getNotes() != null && contract.getNotes().length() > 0) {
                                tvDescription = (TextView) findViewById(R.id.tv_description);
                                tvDescription.setText(contract.getNotes());
                            } else {
                                tvDescription = (TextView) findViewById(R.id.tv_description);
                                tvDescription.setText("暂无");
                            }

                            // Read here but applied below only when it is neither null nor empty.
                            String pounage = contract.getPounage();
                            TextView infoView = (TextView) findViewById(R.id.tv_title);
                            infoView.setText(contract.getTitle());
                            infoView = (TextView) findViewById(R.id.tv_jz_advisePeriod);
                            infoView.setText(contract.getAdvisePeriod());
                            infoView = (TextView) findViewById(R.id.tv_jz_adviseAmount);
                            infoView.setText(contract.getAdviseAmount());
                            infoView = (TextView) findViewById(R.id.tv_jz_loanAmount);
                            infoView.setText(contract.getLoanAmount());
                            infoView = (TextView) findViewById(R.id.tv_jz_loanPeriod);
                            infoView.setText(contract.getApplyStageCount());
                            infoView = (TextView) findViewById(R.id.tv_jz_rentAddress);
                            // The street address goes on the first line, and province, city and
                            // town follow on the second, joined without separators.
                            infoView.setText(contract.getHouseAddress() + "\n" + contract.getProvince() + contract.getCity() + contract.getTown());
                            infoView = (TextView) findViewById(R.id.tv_jz_monthlyPayments);
                            infoView.setText(contract.getMonthlyPayments());
                            infoView = (TextView) findViewById(R.id.tv_jz_time);
                            // Start and end dates are joined by 至 on one line.
                            infoView.setText(contract.getStartDate() + "至" + contract.getEndDate());
                            infoView = (TextView) findViewById(R.id.tv_jz_homeAmount);
                            infoView.setText(String.valueOf(contract.getHomeAmount()));
                            infoView = (TextView) findViewById(R.id.tv_jz_payment_type);
                            // The fee payer and payment values are turned into display text by
                            // AppUtils, using this activity as context.
                            infoView.setText(AppUtils.getFeePayerName(ContractJiaDetailsActivity.this, contract.getFeePayer()));
                            infoView = (TextView) findViewById(R.id.tv_jz_payback);
                            infoView.setText(AppUtils.getPaymentText(ContractJiaDetailsActivity.this, contract.getPayment()));
                            int widthSpec;
                            int heightSpec;
                            // With no poundage, the row keeps whatever visibility the layout gives
                            // it.
                            if (pounage != null && !"".equals(pounage)) {
                                infoView = (TextView) findViewById(R.id.tv_jz_poundage);
                                infoView.setText(pounage);
                                LinearLayout poundageLayout = (LinearLayout) findViewById(R.id.ll_jz_poundage);
                                poundageLayout.setVisibility(View.VISIBLE);
                            }

                            Iterator itr;
                            AttachEntity bean;
                            // Each attachment entity adds its path to attachPaths06 in iteration
                            // order. With no entities, the first grid keeps its empty list and its
                            // expand height is never set.
                            if (data.getContract().getLoanAttachDetailEntity() != null && data.getContract().getLoanAttachDetailEntity().size() > 0) {
                                itr = data.getContract().getLoanAttachDetailEntity().iterator();

                                while (itr.hasNext()) {
                                    bean = (AttachEntity) itr.next();
                                    attachPaths06.add(bean.getPath());
                                }

                                if (adapter06 != null) {
                                    // Notifies the grid before it is measured below, so the
                                    // measure sees the updated item count.
                                    adapter06.notifyDataSetChanged();
                                }

                                // With UNSPECIFIED specs the grid measures to its full content
                                // height, which is handed to the expand layout.
                                widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                                heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                                NoScrollGridView grid = (NoScrollGridView) findViewById(R.id.scroll_grid_6);
                                grid.measure(widthSpec, heightSpec);
                                int gridHeight = grid.getMeasuredHeight();
                                ExpandLayout expandLayout = (ExpandLayout) findViewById(R.id.jia_contract1);
                                // Gives the expand layout the grid's full measured height, so
                                // expanding shows every loaded page.
                                expandLayout.setViewHeight(gridHeight);
                            }

                            // Only a non-null deposit path is added, as the single item of the
                            // second grid.
                            if (data.getContract().getDecorateDeposit() != null) {
                                attachPaths11.add(data.getContract().getDecorateDeposit());
                                if (adapter11 != null) {
                                    adapter11.notifyDataSetChanged();
                                }

                                // Same measuring steps as for the contract grid, this time for the
                                // deposit image.
                                widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                                heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                                NoScrollGridView grid = (NoScrollGridView) findViewById(R.id.scroll_grid_11);
                                grid.measure(widthSpec,
                                        heightSpec);
                                int gridHeight = grid.getMeasuredHeight();
                                ExpandLayout expandLayout = (ExpandLayout) findViewById(R.id.jia_contract2);
                                expandLayout.setViewHeight(gridHeight);
                            }
                        } else {
                            // A false status only logs; the loading view is already hidden and
                            // every field stays empty.
                            Logger.e("applystate", "2");
                        }

                    }
                });
    }

    @Override
    protected void onDestroy() {
        // The release step follows super.onDestroy, undoing the EventBus.getDefault().register(this) made in
        // onCreate.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Redraws the QR when a QrCodeRefreshEvent arrives. The handler may run off the main thread,
     * so the view is only touched inside runOnUiThread.
     */
    @Subscribe(
            threadMode = ThreadMode.BACKGROUND
    )
    public final void onHandler(QrCodeRefreshEvent event) {
        // Does nothing when imgUrl is null or empty, so only screens opened with an imgUrl redraw
        // on refresh.
        if (imgUrl != null && !"".equals(imgUrl)) {
            // Each event writes a new timestamped file, the same way as in onCreate.
            final String filePath = AppUtils.getFileCachePath(activityRef.get()) + java.io.File.separator + "qr_"
                    + System.currentTimeMillis() + ".jpg";

            try {
                // Encoding and writing the file stay on the thread that delivered the event; only
                // setting the bitmap is posted.
                QrCodeUtils.createQrImage(imgUrl, BitmapFactory.decodeResource(activityRef.get().getResources(), R.mipmap.codelogo), filePath);
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        SimpleDraweeView code_img = (SimpleDraweeView) findViewById(R.id.code_img);
                        // Decodes the file written just above; filePath is final so the Runnable
                        // can capture it.
                        code_img.setImageBitmap(BitmapFactory.decodeFile(filePath));
                    }
                });
            } catch (Exception e) {
                // Any failure is printed, and the QR image shown before stays in place.
                e.printStackTrace();
            }
        }


    }

}

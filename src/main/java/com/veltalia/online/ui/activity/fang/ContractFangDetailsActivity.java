/*
 * Shows one rental-contract loan: status codes from the launching intent set the title, and a
 * single API call fills the borrower, agent, contract and image sections. onCreate reads the
 * extras, posts a QR refresh event for one status, starts the request and then wires the views in
 * initViews. The request's success callback later writes into the same lists and adapters that
 * initViews created. The QR image is built on an EventBus background thread, written to a cache
 * file and shown back on the UI thread. Clicks toggle collapsible sections, open refund info, or
 * hand the loaded loan to the edit screen.
 */
package com.veltalia.online.ui.activity.fang;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.veltalia.online.R;
import com.veltalia.online.serial.QrCodeRefreshEvent;
import com.veltalia.online.adapter.UploadImageAdapter;
import com.veltalia.online.config.AppConstants;
import com.veltalia.online.ui.MainApp;
import com.veltalia.online.ui.activity.BaseActivity;
import com.veltalia.online.ui.activity.RefundInfoActivity;
import com.veltalia.online.ui.model.ContractBean;
import com.veltalia.online.ui.model.LoanDetailDAO;
import com.veltalia.online.ui.widget.ExpandLayout;
import com.veltalia.online.ui.widget.NoScrollGridView;
import com.veltalia.online.util.IntentUtil;
import com.veltalia.online.util.AppUtils;
import com.veltalia.online.util.zxing.encoding.QrCodeUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.veltalia.online.R.id.*;

/**
 * desc   :房屋租赁合同详情
 */
public final class ContractFangDetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Weak handle to this activity, used for the refund launch and for the cache path and
     * resources in the background QR handler.
     */
    private WeakReference<Activity> activityRef;
    /**
     * The first four come from intent extras in onCreate. auditReason is set by the success
     * callback from the contract and turned from null into an empty string for the rejection and
     * refusal states.
     */
    private String loanId, contractType, imageUrl,updateFlag,auditReason;
    /**
     * Null until a response with a true status arrives. The edit button passes whatever this holds
     * at click time, so a click before that sends null.
     */
    private LoanDetailDAO loanDetails;
    /**
     * Fixed captions for the two image grids. Their sizes, five and seven, match how many URLs the
     * success callback adds to leaseItems and agencyItems, so each caption pairs with one image by
     * position.
     */
    private List<String> leasePageNames,agencyPageNames;
    /**
     * Final and shared with its adapter, so the callback adds into this same list and then only
     * needs notifyDataSetChanged rather than a new adapter.
     */
    private final ArrayList<String> leaseItems =new ArrayList<>();
    private final ArrayList<String> agencyItems =new ArrayList<>();
    /**
     * Created in initViews, which runs after getData has started the request; the callback checks
     * them for null before notifying.
     */
    private UploadImageAdapter leaseAdapter,agencyAdapter;
    private String[] bankNames,bankValues;
    /**
     * Maps a bank value to its display name, built by pairing the two arrays by index; if a value
     * repeats, the later name wins.
     */
    private final HashMap<String, String> bankNameByValue=new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contract_fang_details);
        // Registered before the "02" case posts its event below, so this activity is already a
        // subscriber when that event is delivered; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        activityRef = new WeakReference<>(this);

        try {
            loanId = getIntent().getStringExtra("loanId");
            contractType = getIntent().getStringExtra("contractType");
            imageUrl = getIntent().getStringExtra("imgUrl");
            updateFlag = getIntent().getStringExtra("update");
            // A missing update extra makes this call throw, which jumps to the catch below and
            // skips the title switch and getData, while initViews still runs. "true" in any letter
            // case shows the edit button; anything else hides it.
            if(updateFlag.equalsIgnoreCase("true"))
            findViewById(btn_next).setVisibility(View.VISIBLE);
            else
            findViewById(btn_next).setVisibility(View.GONE);
            // Each listed status code sets a fixed title, with "04", "09" and "13" sharing one. A
            // null or unlisted code leaves the layout's title unchanged.
            if (contractType!=null){
                switch (contractType){
                    case"03":
                        ((TextView)findViewById(title_center)).setText("放款中");
                             break;
                    case "02":
                        ((TextView)findViewById(title_center)).setText("待用户补全");
                        findViewById(code_layout).setVisibility(View.VISIBLE);
                        // Only the "02" state posts this event. It is handled by onHandler on a
                        // background thread, which fills code_img inside the code_layout just made
                        // visible.
                        EventBus.getDefault().post(new QrCodeRefreshEvent());
                        break;
                    case"01":
                        ((TextView)findViewById(title_center)).setText("待商户补全");
                        break;
                    case"10":
                        ((TextView)findViewById(title_center)).setText("待审核");
                        break;
                    case"07":
                        ((TextView)findViewById(title_center)).setText("待确认");
                        break;
                    case "09":
                        ((TextView)findViewById(title_center)).setText("已驳回");
                        break;
                    case"08":
                        ((TextView)findViewById(title_center)).setText("已放款");
                        break;
                    case "04":
                        ((TextView)findViewById(title_center)).setText("已驳回");
                        break;
                    case "06":
                        ((TextView)findViewById(title_center)).setText("已拒绝");
                        break;
                    case "11":
                        ((TextView)findViewById(title_center)).setText("已结清");
                        break;
                    case "05":
                        ((TextView)findViewById(title_center)).setText("已取消");
                        break;
                    case "13":
                        ((TextView)findViewById(title_center)).setText("已驳回");
                        break;
                }
            }
            // Runs for every status. It throws if loanId is null, which the catch below turns into
            // a logged trace plus hiding the loading indicator.
            getData();
        } catch (Exception e) {
            e.printStackTrace();
            // getData calls showLoading before its null check, so this hide is what clears the
            // indicator when the request never starts.
            hideLoading();
        }
        // Outside the try, so the labels, adapters and click handlers are set up even when reading
        // extras or starting the request failed.
        initViews();
    }
        /**
         * Sets fixed labels, builds the two image adapters over the shared item lists, fills the
         * bank map and makes this activity the click listener for nine views.
         */
        private void initViews() {
            ((TextView)findViewById(tv_merchant_info)).setText("地产公司信息");
            ((TextView)findViewById(tv_t_title)).setText("地产公司名称");
            ((TextView)findViewById(merchant_principal_name)).setText("签约经纪人");
            ((TextView)findViewById(merchant_principal_phone)).setText("联系电话");
            // Arrays.asList gives fixed-size lists; the adapters get these as captions, while the
            // image URLs go into leaseItems and agencyItems.
            leasePageNames= Arrays.asList("合同甲乙方信息页","房屋地址页","房屋面积页","房租金额页","签字盖章页");
            agencyPageNames= Arrays.asList("委托合同首页","委托合同地址页","委托合同期限页","委托合同金额页","委托合同签章页","委托合同补充页1(非必选)","委托合同补充页2(非必选)");
            agencyAdapter=new UploadImageAdapter(this,agencyItems,agencyPageNames);
            ((NoScrollGridView)findViewById(scroll_grid_3)).setAdapter(agencyAdapter);
            leaseAdapter=new UploadImageAdapter(this,leaseItems,leasePageNames);
            ((NoScrollGridView)findViewById(scroll_grid_2)).setAdapter(leaseAdapter);
            bankNames=getResources().getStringArray(R.array.arr_bank_name);
            bankValues=getResources().getStringArray(R.array.arr_bank_vlue);
        // The loop bound is bankNames' length, so arr_bank_vlue needs at least as many entries as
        // arr_bank_name or indexing bankValues throws ArrayIndexOutOfBoundsException.
        for (int i = 0, len = bankNames.length; i < len; i++) {
            bankNameByValue.put(bankValues[i], bankNames[i]);
        }
            ( findViewById(bar_left)).setOnClickListener(this);
            ( findViewById(btn_next)).setOnClickListener(this);
        (findViewById(user_control)).setOnClickListener(this);
        (findViewById(tv_merchant_info)).setOnClickListener(this);
        (findViewById(contract_control)).setOnClickListener(this);
        (findViewById(remark_info)).setOnClickListener(this);
        (findViewById(refund_info)).setOnClickListener(this);
        (findViewById(tv_2)).setOnClickListener(this);
        (findViewById(tv_3)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Drawable nav_up;
        // The six expand cases follow one pattern: toggle first, then read isExpanded, so the
        // arrow icon matches the new state and not the old one.
        switch (v.getId()) {
            case R.id.bar_left:
                finish();
                break;
            case R.id.btn_next:
                Intent intent=new Intent(this,NewContractFangActivity.class);
                intent.putExtra("loanId",loanId);
                intent.putExtra("fqType",getFqType());
                // Hands over the last loaded loan so the edit screen can prefill; finish
                // afterwards takes this details screen off the back stack.
                intent.putExtra("loanDetails",loanDetails);
                intent.putExtra("beFrom",AppConstants.INSTANCE.getFromEditContract());
                intent.putExtra("type",contractType);
                startActivity(intent);
                finish();
                break;
            case R.id.user_control:
                 ((ExpandLayout)findViewById(expand_user)).toggle();
                if ( ((ExpandLayout)findViewById(expand_user)).isExpanded())
                    nav_up = getResources().getDrawable(R.mipmap.menu_open);
                else
                    nav_up = getResources().getDrawable(R.mipmap.menu_close);
                // setCompoundDrawables draws with the drawable's current bounds, so they are set
                // to its minimum size first; a freshly loaded drawable has empty bounds and would
                // not show.
                nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                ((TextView)findViewById(user_control)).setCompoundDrawables(null, null, nav_up, null);
                break;
            case R.id.tv_merchant_info:
                ((ExpandLayout)findViewById(expand_company)).toggle();
                if ( ((ExpandLayout)findViewById(expand_company)).isExpanded())
                    nav_up = getResources().getDrawable(R.mipmap.menu_open);
                else
                    nav_up = getResources().getDrawable(R.mipmap.menu_close);
                nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                ((TextView)findViewById(tv_merchant_info)).setCompoundDrawables(null, null, nav_up, null);
                break;
            case R.id.contract_control:
                ((ExpandLayout)findViewById(expand_contract)).toggle();
                if ( ((ExpandLayout)findViewById(expand_contract)).isExpanded())
                    nav_up = getResources().getDrawable(R.mipmap.menu_open);
                       else
                    nav_up = getResources().getDrawable(R.mipmap.menu_close);
                nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                   ((TextView)findViewById(contract_control)).setCompoundDrawables(null, null, nav_up, null);
                break;
            case R.id.remark_info:
                ((ExpandLayout)findViewById(expand_remark)).toggle();
                if ( ((ExpandLayout)findViewById(expand_remark)).isExpanded())
                    nav_up = getResources().getDrawable(R.mipmap.menu_open);
                else
                    nav_up = getResources().getDrawable(R.mipmap.menu_close);
                nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                    ((TextView)findViewById(remark_info)).setCompoundDrawables(null, null, nav_up, null);
                break;
            case R.id.refund_info:
                // Opens the refund screen with the same loanId passed as its extra.
                IntentUtil.startActivity(activityRef.get(), RefundInfoActivity.class, "loanId", loanId);
                break;
            case R.id.tv_2:
                ((ExpandLayout)findViewById(fang_contract1)).toggle();
                if ( ((ExpandLayout)findViewById(fang_contract1)).isExpanded())
                    nav_up = getResources().getDrawable(R.mipmap.menu_open);
                else
                    nav_up = getResources().getDrawable(R.mipmap.menu_close);
                nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                ((TextView)findViewById(tv_2)).setCompoundDrawables(null, null, nav_up, null);
                break;
            case R.id.tv_3:
                ((ExpandLayout)findViewById(fang_contract2)).toggle();
                if ( ((ExpandLayout)findViewById(fang_contract2)).isExpanded())
                    nav_up = getResources().getDrawable(R.mipmap.menu_open);
                else
                    nav_up = getResources().getDrawable(R.mipmap.menu_close);
                nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                ((TextView)findViewById(tv_3)).setCompoundDrawables(null, null, nav_up, null);
                break;
        }
    }

    /**
     * Loads the loan for loanId along with the values from getTelphone, getToken and getUserId,
     * then fills the screen in the success callback.
     */
    private void getData() {
        // Shown before the null check, so both the error consumer and the catch in onCreate have
        // to hide it again.
        showLoading();
        if (loanId == null) throw new NullPointerException();
        // The request runs on the IO scheduler and both callbacks run on the main thread, which
        // lets them touch views directly.
        MainApp.Companion.getApiService().getRentingLoan(getTelphone(),getToken(),getUserId(),loanId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer() {
                               @Override
                               public void accept(Object o) {
                                   onLoanDetail((LoanDetailDAO) o);
                               }

                               // With a false status only the indicator is hidden; nothing is
                               // filled and loanDetails keeps its old value. On success the text
                               // fields are set straight from the contract, and TextView shows a
                               // null string as empty text.
                               public final void onLoanDetail(LoanDetailDAO data) {
                                   hideLoading();
                                   if(data.getStatus()) {
                                       loanDetails = data;
                                       final ContractBean contractBean = data.getContract();
                                       String type = contractBean.getBalancePayment();
                                       // an empty payment type means whole-month billing
                                       if (type == null || "".equals(type)) {
                                           type = "03";
                                       }
                                       // A type other than the three codes leaves the payment-type
                                       // text as the layout set it.
                                       switch (type) {
                                           case "03":
                                               ((TextView)findViewById(tv_fq_type_tv)).setText("整月提单");
                                                   break;
                                           case "02":
                                               ((TextView)findViewById(tv_fq_type_tv)).setText("零天合并提单");
                                               break;
                                           case "01":
                                               ((TextView)findViewById(tv_fq_type_tv)).setText("零天单独提单");
                                             break;
                                       }

                                       auditReason = contractBean.getAuditReason();
                                       int overDueDay = contractBean.getOverDueDay();
                                       // The rejected statuses "04", "09" and "13" and the refused
                                       // status "06" show their reason row. Any other status shows
                                       // the row only when overDueDay is positive, so 3 becomes "3
                                       // 天" under the overdue label, while 0 or a negative value
                                       // does not make the row visible.
                                       if ("04".equals(contractType) || "09".equals(contractType) || "13".equals(contractType)) {
                                           ((TextView)findViewById(tv_type)).setText("驳回原因：");
                                           // A missing reason shows as an empty text.
                                           if (auditReason == null) auditReason = "";
                                           ((TextView)findViewById(tv_applyName)).setText(auditReason + "");
                                           (findViewById(rl_state_back)).setVisibility(View.VISIBLE);
                                       } else if ("06".equals(contractType)) {
                                           ((TextView)findViewById(tv_type)).setText("拒绝原因：");
                                           if (auditReason == null) auditReason = "";
                                           ((TextView)findViewById(tv_applyName)).setText(auditReason + "");
                                           (findViewById(rl_state_back)).setVisibility(View.VISIBLE);
                                       } else {
                                           if (overDueDay > 0) {
                                               ((TextView)findViewById(tv_type)).setText("已逾期：");
                                               ((TextView)findViewById(tv_applyName)).setText(overDueDay + " 天");
                                               (findViewById(rl_state_back)).setVisibility(View.VISIBLE);
                                           }else if ("02".equals(contractType)) {
                                           }
                                       }

                   ((TextView)findViewById(tv_name)).setText(contractBean.getUserName());
                  ((TextView)findViewById(tv_mobile)).setText(contractBean.getUserCellphone()) ;
                      ((TextView)findViewById(tv_idCard)).setText(contractBean.getUserIdentityCard()) ;
                          ((TextView)findViewById(tv_currentName)).setText(contractBean.getAgentName()) ;
                      ((TextView)findViewById(tv_currentMobile)).setText(contractBean.getAgentCellphone()) ;
                       // Null or empty notes show a placeholder text instead of a blank field.
                       if(contractBean.getNotes()!=null&&contractBean.getNotes().length()>0)
                          ((TextView)findViewById(tv_description)).setText(contractBean.getNotes()) ;
                      else
                          ((TextView)findViewById(tv_description)).setText("暂无") ;

                                           String pounage = contractBean.getPounage();
                                           ((TextView)findViewById(tv_title)).setText(contractBean.getTitle());
                                           ((TextView)findViewById(tv_fz_rentAmountMonth)).setText(contractBean.getMonthlyRent());
                                           ((TextView)findViewById(tv_fz_loanPeriod)).setText(contractBean.getApplyStageCount());
                                           ((TextView)findViewById(tv_fz_rentAddress)).setText(contractBean.getHouseAddress());
                                           ((TextView)findViewById(tv_fz_monthlyPayments)).setText(contractBean.getMonthlyPayments());
                                           ((TextView)findViewById(tv_fz_time)).setText(contractBean.getStartDate() + "至" + contractBean.getEndDate());
                                           ((TextView)findViewById(tv_fz_amount)).setText(contractBean.getLoanAmount());
                                           ((TextView)findViewById(tv_fz_payment_type)).setText(AppUtils.getFeePayerText(ContractFangDetailsActivity.this, contractBean.getFeePayer()));
                                           ((TextView)findViewById(tv_fz_payback)).setText(AppUtils.getPaymentText(ContractFangDetailsActivity.this, contractBean.getPayment()));
                                           ((TextView)findViewById(tv_fz_paytype)).setText(AppUtils.getPaidRentText(ContractFangDetailsActivity.this, contractBean.getPaidRent()));
                                           // The poundage row is made visible only when a
                                           // non-empty value exists; otherwise it keeps the
                                           // layout's visibility.
                                           if(pounage!=null&&!"".equals(pounage)) {
                                               ((TextView)findViewById(tv_fz_poundage)).setText(pounage);
                                               (findViewById(ll_fz_poundage)).setVisibility(View.VISIBLE);
                                           }
                                           // A null or empty rent type leaves the field untouched;
                                           // otherwise the text is picked from both the
                                           // installment type and the rent type.
                                           String rentType = contractBean.getRentType();
                                           if(rentType!=null&&!"".equals(rentType))
                                               ((TextView)findViewById(tv_fz_chengzu_type)).setText(AppUtils.getRentTypeText(ContractFangDetailsActivity.this, getFqType(),rentType));
                                           // If at least one of the five lease image URLs is
                                           // non-null, all five are added, null ones included, so
                                           // positions stay lined up with the five lease captions.
                                           // If all five are null, the grid stays empty.
                                           if(data.getContract().getLeaseInfo()!=null||data.getContract().getLeaseAddress()!=null||data.getContract().getLeaseArea()!=null||data.getContract().getLeaseRent()!=null||data.getContract().getLeaseStamp()!=null) {
                                                       leaseItems.add(data.getContract().getLeaseInfo());
                                                       leaseItems.add(data.getContract().getLeaseAddress());
                                                       leaseItems.add(data.getContract().getLeaseArea());
                                                       leaseItems.add(data.getContract().getLeaseRent());
                                                       leaseItems.add(data.getContract().getLeaseStamp());
                                                       if(leaseAdapter!=null)leaseAdapter.notifyDataSetChanged();
                                                       // Measuring with UNSPECIFIED lets the grid report
                                                       // its full content height. That height goes to the
                                                       // ExpandLayout, so expanding it later opens to the
                                                       // grid's whole height.
                                                       int w = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
                                                       int h = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
                                                       findViewById(scroll_grid_2).measure(w,h);
                                                       int height =findViewById(scroll_grid_2).getMeasuredHeight();
                                                       ((ExpandLayout)findViewById(fang_contract1)).setViewHeight(height);
                                                   }
                             // Same rule as the lease grid, but the test checks five agency URLs
                             // while seven are added. The last two are the ones not tested, which
                             // keeps the count equal to the seven agency captions.
                             if(data.getContract().getAgencyInfo()!=null||data.getContract().getAgencyAddress()!=null||data.getContract().getAgencyDate()!=null||data.getContract().getAgencyRent()!=null||data.getContract().getAgencyStamp()!=null) {
                                 agencyItems.add(data.getContract().getAgencyInfo());
                                 agencyItems.add(data.getContract().getAgencyAddress());
                                 agencyItems.add(data.getContract().getAgencyDate());
                                 agencyItems.add(data.getContract().getAgencyRent());
                                 agencyItems.add(data.getContract().getAgencyStamp());
                                 agencyItems.add(data.getContract().getAgencyReplenish());
                                 agencyItems.add(data.getContract().getAgencySupply());
                                 if(agencyAdapter!=null)agencyAdapter.notifyDataSetChanged();
                                 int w = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
                                 int h = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
                                 findViewById(scroll_grid_3).measure(w,h);
                                 int height =findViewById(scroll_grid_3).getMeasuredHeight();
                                 ((ExpandLayout)findViewById(fang_contract2)).setViewHeight(height);
                                 }
                                   }
                               }


                    },new io.reactivex.functions.Consumer() {
                        @Override
                        public void accept(Object o) {
                            onError((Throwable) o);
                        }

                        // Passes the failure to the shared handler and hides the indicator; the
                        // lists, adapters and loanDetails are left unchanged.
                        public final void onError(Throwable throwable) {
                            AppUtils.handleError(throwable);
                            hideLoading();
                        }
                    });
        }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops EventBus from keeping this destroyed activity as a subscriber and
        // from delivering further events to it.
        EventBus.getDefault().unregister(this);
    }

    // Builds the QR code image off the main thread, then shows it
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public final void onHandler(final QrCodeRefreshEvent event) {
        // Without a non-empty image URL no QR code is made, and code_img stays as the layout left
        // it.
        if (imageUrl!=null&&!"".equals(imageUrl)) {
            // The timestamp gives each refresh its own file name in the cache path, so repeated
            // refreshes write separate files instead of reusing one.
            final String qrFilePath =AppUtils.getFileCachePath(activityRef.get()) + File.separator + "qr_" +System.currentTimeMillis() + ".jpg";

            try {
                // Encodes the URL together with the logo resource into the file at qrFilePath. The
                // bitmap is later decoded from that file, so the write finishes here before the UI
                // runnable is posted.
                QrCodeUtils.createQrImage(imageUrl,
                        BitmapFactory.decodeResource(activityRef.get().getResources(), R.mipmap.codelogo),
                        qrFilePath);
                // This handler runs on a background thread, so the view update is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ((SimpleDraweeView)findViewById(code_img)).setImageBitmap(BitmapFactory.decodeFile(qrFilePath));
                    }
                });
            } catch (Exception e) {

               // Any failure while creating the image is only logged, and the QR view is not
               // updated.
               e.printStackTrace();
            }
        }
    }

}

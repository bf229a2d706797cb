/*
 * Collects a rental installment contract through a form, checks it, and sends it to the API
 * service to create a new loan or update an existing one. initViews reads the intent extras and,
 * when a loanId is given, prefills the form from the passed LoanDetailDAO before it attaches the
 * text watchers. Pickers and prefill write shared state (feePayer, payment, rentType, paidRent,
 * balancePayment and the base-class region fields), and submitContractForm later reads that state.
 * Date edits run updateDuration, which sets month, day and maxApply; the loan period picker, the
 * zero-day defaults and the repayment quote all depend on those values. Once a submit succeeds,
 * the screen opens FangRepayActivity and finishes.
 */
package com.veltalia.online.ui.activity.fang

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.Gson

import com.veltalia.online.R
import com.veltalia.online.adapter.ContractHistoryAdapter
import com.veltalia.online.config.AppConstants
import com.veltalia.online.ui.MainApp
import com.veltalia.online.ui.activity.BaseAddressActivity
import com.veltalia.online.ui.model.LinkedAddressResp
import com.veltalia.online.ui.model.LoanDetailDAO
import com.veltalia.online.ui.model.MonthlyRepaymentDAO
import com.veltalia.online.ui.model.ResultBean
import com.veltalia.online.ui.widget.dialog.HelpDialog
import com.veltalia.online.ui.widget.pickerview.OptionsPickerView
import com.veltalia.online.ui.widget.pickerview.TimePickerView
import com.veltalia.online.ui.widget.pickerview.listener.OnPickerDismissListener
import com.veltalia.online.util.AppUtils
import com.veltalia.online.util.Logger

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.RequestBody

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * 填写合同信息(房租)：
 *   - 合同字段输入（客户信息、房屋信息、分期参数、商户信息）
 *   - 地址联想、城市选择
 *   - 月供实时计算
 *   - 提交创建/更新合同
 */
class NewContractFangActivity : BaseAddressActivity(), TextWatcher, View.OnClickListener {

    /**
     * Taken from the "loanId" extra; initViews replaces a missing value with an empty string, so
     * the later !! uses do not throw.
     */
    private var loanId: String? = null
    /**
     * Taken from the "beFrom" extra after onCreate has started; it decides which fields are locked
     * and whether submit patches, creates or sends nothing.
     */
    private var sourcePage: String? = ""
    /**
     * When editing, any value other than "01" also locks the name and id card fields in onCreate.
     */
    private var type: String? = ""
    /**
     * Source for the prefill; submitNewContract replaces it with the server response, and
     * updateContract forwards the intent's copy to the next screen.
     */
    private var loanDetail: LoanDetailDAO? = null

    /**
     * One instance is shared by the option picker and the loan period picker; each show call
     * builds a new picker and overwrites this reference.
     */
    private var optionsPicker: OptionsPickerView<String>? = null
    private var timePicker: TimePickerView? = null
    private var cityPicker: OptionsPickerView<String>? = null

    /**
     * Whole months between the start and end dates, as computed by updateDuration; it bounds the
     * period picker and sets the zero-day default periods.
     */
    private var maxApply = 0
    /**
     * Lease length split into months and leftover days; both go into the repayment quote and the
     * leaseMonth/leaseDate form fields.
     */
    private var month = 0
    private var day = 0
    /**
     * Either "user" or "agent"; it is set by the fee payer picker, by the payment-way picker or by
     * the prefill.
     */
    private var feePayer: String = ""
    /**
     * Either "averageCapital" or "takingBuckle"; requestMonthlyRepayment does nothing while this
     * is empty.
     */
    private var payment: String = ""
    /**
     * Set to "entireRent"/"sublet" by the rent picker or "houseContract"/"propertyOwnership" by
     * the ownership picker; submit requires it.
     */
    private var rentType: String? = ""
    /**
     * Either "chargeOneForOne" or "chargeTwoForOne", chosen in the user-pay picker or restored by
     * the prefill.
     */
    private var paidRent: String? = ""
    /**
     * Starts as "03", the code the fee-type picker labels "整月提单"; the form sends it on submit and
     * with each quote, so it stays non-null.
     */
    private var balancePayment: String? = "03"
    /**
     * The adapter feeds address suggestions to the autocomplete field; addressResults holds the
     * raw results and addressList holds their address strings.
     */
    private var addressAdapter: ContractHistoryAdapter? = null
    private var addressResults: List<ResultBean>? = null
    private var addressList = ArrayList<String>()

    /**
     * Holds the running screen, assigned in onCreate; only this class can set it.
     */
    companion object {
        var instance: NewContractFangActivity? = null
            private set

        // 提单方式代码，顺序与选择器中的选项一致
        private val balancePaymentCodes = arrayOf(
            "03",
            "02",
            "01"
        )
    }

    /**
     * setContentView must come before initViews, because every findViewById call in initViews
     * needs the inflated layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_contract_fang)
        instance = this
        setToolbar()
        setToolbarColor()
        initViews()
        // sourcePage and type are assigned only inside initViews, so this check has to run after
        // it; removing the key listener blocks typing, but the text stays.
        if (sourcePage == AppConstants.fromEditContract) {
            findViewById<EditText>(R.id.et_fz_mobile).keyListener = null
            if (type != "01") {
                findViewById<EditText>(R.id.et_fz_name).keyListener = null
                findViewById<EditText>(R.id.et_fz_bank).keyListener = null
            }
        }
        loadAddressData()
    }

    private fun initViews() {
        loanId = intent.getStringExtra("loanId")
        sourcePage = intent.getStringExtra("beFrom")
        type = intent.getStringExtra("type")
        // The cast is to a nullable type, so a missing extra gives null and fillContractForm then
        // returns early.
        loanDetail = intent.getSerializableExtra("loanDetails") as LoanDetailDAO?
        addressAdapter = ContractHistoryAdapter(this)

        // The form is prefilled only for an existing loan; the watchers are attached below, so the
        // prefill text starts no quote, no duration update and no address lookup.
        if (!TextUtils.isEmpty(loanId)) {
            fillFromLoanDetail()
        } else {
            loanId = ""
        }
        // The same flag gates the fee-type picker in onClick; here it only shows or hides the icon
        // next to that field.
        if (getObject(AppConstants.supportZeroKey, false)) {
            findViewById<ImageView>(R.id.right_icon).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.right_icon).visibility = View.INVISIBLE
        }
        findViewById<EditText>(R.id.et_fz_name).requestFocus()
        // After this line, any non-empty edit of the amount field asks for a new monthly repayment
        // quote.
        checkTextChange(findViewById<EditText>(R.id.et_fz_amount))

        findViewById<TextView>(R.id.tv_fz_company_name).text = getObject(AppConstants.enterpriseNameKey, "")
        findViewById<EditText>(R.id.et_fz_merchant_mobile).setText(telphone)

        // Address autocomplete
        findViewById<AutoCompleteTextView>(R.id.et_fz_rentAddress).setAdapter(addressAdapter)
        findViewById<AutoCompleteTextView>(R.id.et_fz_rentAddress)
            .setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    val ret = addressResults!![position]
                }
            })
        findViewById<AutoCompleteTextView>(R.id.et_fz_rentAddress)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                // Each character typed into the address field starts a suggestion request through
                // getListDo.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    getListDo(findViewById<AutoCompleteTextView>(R.id.et_fz_rentAddress))
                }
            })

        // Both date fields use this activity as their TextWatcher, so a picked date runs
        // updateDuration through onTextChanged.
        findViewById<EditText>(R.id.et_fz_start_time).addTextChangedListener(this)
        findViewById<EditText>(R.id.et_fz_end_time).addTextChangedListener(this)
        findViewById<Button>(R.id.btn_fz_next).setOnClickListener(this)
        findViewById<EditText>(R.id.et_fz_start_time).setOnClickListener(this)
        findViewById<EditText>(R.id.et_fz_end_time).setOnClickListener(this)
        findViewById<EditText>(R.id.et_fz_loanPeriod).setOnClickListener(this)
        findViewById<EditText>(R.id.et_fz_payment_type).setOnClickListener(this)
        findViewById<EditText>(R.id.et_fz_payment_way).setOnClickListener(this)
        findViewById<EditText>(R.id.et_fz_user_pay).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_fz_payback_help).setOnClickListener(this)
        findViewById<EditText>(R.id.et_fz_chengzu_type).setOnClickListener(this)
        findViewById<EditText>(R.id.et_fz_fitment_address).setOnClickListener(this)
        findViewById<TextView>(R.id.et_fz_fenqi_type).setOnClickListener(this)
    }

    /**
     * The views are passed in parameter order, so et_fz_bank fills the id card, et_fz_payment_type
     * the fee payer and et_fz_payment_way the payment text.
     */
    private fun fillFromLoanDetail() {
        fillContractForm(
            findViewById<EditText>(R.id.et_fz_name),
            findViewById<EditText>(R.id.et_fz_mobile),
            findViewById<EditText>(R.id.et_fz_bank),
            findViewById<EditText>(R.id.et_fz_amount),
            findViewById<EditText>(R.id.et_fz_loanPeriod),
            findViewById<EditText>(R.id.et_fz_start_time),
            findViewById<EditText>(R.id.et_fz_end_time),
            findViewById<AutoCompleteTextView>(R.id.et_fz_rentAddress),
            findViewById<TextView>(R.id.tv_fz_monthlyPayments),
            findViewById<EditText>(R.id.et_fz_description),
            findViewById<EditText>(R.id.et_fz_payment_type),
            findViewById<EditText>(R.id.et_fz_payment_way),
            findViewById<TextView>(R.id.tv_fz_factorage)
        )
    }

    private fun fillContractForm(
        etName: EditText, etMobile: EditText, etIdCard: EditText,
        etMonthlyRent: EditText, etApplyStageCount: EditText,
        etStartDate: EditText, etEndDate: EditText,
        etHouseAddress: EditText, tvMonthlyPayments: TextView,
        etNotes: EditText, etFeePayer: EditText, etPayment: EditText,
        tvFactorage: TextView
    ) {
        // The method leaves the form untouched when there is no loan detail or the detail has no
        // contract.
        val contract = loanDetail?.contract ?: return

        balancePayment = contract.balancePayment
        // A null or empty code falls back to "03"; any code other than the three below leaves the
        // label and the period field as they are.
        if (balancePayment == null || balancePayment == "") {
            balancePayment = "03"
        }
        // The two zero-day modes disable the period field, because the fee-type picker fills it in
        // for them.
        when (balancePayment) {
            "01" -> {
                findViewById<TextView>(R.id.et_fz_fenqi_type).text = "零天单独提单"
                findViewById<EditText>(R.id.et_fz_loanPeriod).isEnabled = false
            }
            "02" -> {
                findViewById<EditText>(R.id.et_fz_loanPeriod).isEnabled = false
                findViewById<TextView>(R.id.et_fz_fenqi_type).text = "零天合并提单"
            }
            "03" -> {
                findViewById<EditText>(R.id.et_fz_loanPeriod).isEnabled = true
                findViewById<TextView>(R.id.et_fz_fenqi_type).text = "整月提单"
            }
        }

        // A null fixtureArea goes through the string template as the text "null"; the same holds
        // for each region part below.
        findViewById<EditText>(R.id.et_fz_area).setText("${contract.fixtureArea}")

        etName.setText(contract.userName)
        etMobile.setText(contract.userCellphone)
        etIdCard.setText(contract.userIdentityCard)
        tvFactorage.text = contract.pounage

        val startDate: String? = contract.startDate
        val endDate: String? = contract.endDate
        // The end date is written only together with a non-empty start date.
        if (!TextUtils.isEmpty(startDate)) {
            etStartDate.setText(startDate)
            etEndDate.setText(endDate)
        }
        etNotes.setText(contract.notes)
        tvMonthlyPayments.text = contract.monthlyPayments
        etApplyStageCount.setText(contract.applyStageCount)
        etMonthlyRent.setText(contract.monthlyRent)
        findViewById<AutoCompleteTextView>(R.id.et_fz_rentAddress).setText(contract.houseAddress)
        findViewById<EditText>(R.id.et_fz_fitment_address)
            .setText("${contract.province}${contract.city}${contract.town}")
        findViewById<EditText>(R.id.et_fz_plot_address).setText(contract.plot ?: "")

        if (!TextUtils.isEmpty(contract.paidRent)) {
            findViewById<EditText>(R.id.et_fz_user_pay)
                .setText(AppUtils.getPaidRentText(this, contract.paidRent))
            paidRent = contract.paidRent
        }
        if (!TextUtils.isEmpty(contract.rentType)) {
            findViewById<EditText>(R.id.et_fz_chengzu_type)
                .setText(AppUtils.getRentTypeText(this, fqType, contract.rentType!!))
        }
        rentType = contract.rentType
        if (!TextUtils.isEmpty(contract.feePayer)) {
            feePayer = contract.feePayer!!
            etFeePayer.setText(AppUtils.getFeePayerText(this, contract.feePayer!!))
        }
        if (!TextUtils.isEmpty(contract.payment)) {
            payment = contract.payment!!
            etPayment.setText(AppUtils.getPaymentText(this, contract.payment!!))
        }
        // Restoring the region fields lets submit pass its region check without the user reopening
        // the city picker.
        currentProvince = contract.province
        currentCity = contract.city
        currentDistrict = contract.town
        // The date watchers are attached only after the prefill, so the lease length is computed
        // here on purpose.
        updateDuration()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_fz_next -> {
                submitContractForm(
                    findViewById<EditText>(R.id.et_fz_name),
                    findViewById<EditText>(R.id.et_fz_mobile),
                    findViewById<EditText>(R.id.et_fz_bank),
                    findViewById<EditText>(R.id.et_fz_amount),
                    findViewById<EditText>(R.id.et_fz_loanPeriod),
                    findViewById<EditText>(R.id.et_fz_start_time),
                    findViewById<EditText>(R.id.et_fz_end_time),
                    findViewById<AutoCompleteTextView>(R.id.et_fz_rentAddress),
                    findViewById<TextView>(R.id.tv_fz_monthlyPayments),
                    findViewById<EditText>(R.id.et_fz_description),
                    findViewById<EditText>(R.id.et_fz_merchant_name),
                    findViewById<EditText>(R.id.et_fz_merchant_mobile),
                    findViewById<EditText>(R.id.et_fz_payment_type)
                )
            }
            R.id.iv_fz_payback_help -> {
                HelpDialog(this, resources.getString(R.string.fz_payback), R.style.edit_AlertDialog_style).show()
            }
            R.id.et_fz_fenqi_type -> {
                // The zero-day fee types can be chosen only while the supportZeroKey flag is set.
                if (getObject(AppConstants.supportZeroKey, false)) {
                    showOptionPicker(v, AppConstants.feeKey)
                }
            }
            R.id.et_fz_fitment_address -> showCityPicker(findViewById<EditText>(R.id.et_fz_fitment_address))
            R.id.et_fz_loanPeriod -> {
                // The duration is recomputed first, so the picker range uses the dates as they are
                // now.
                updateDuration()
                showLoanPeriodPicker(v)
            }
            R.id.et_fz_payment_way -> showOptionPicker(v, AppConstants.payWayKey)
            R.id.et_fz_payment_type -> showOptionPicker(v, AppConstants.fzPaymentKey)
            R.id.et_fz_user_pay -> showOptionPicker(v, AppConstants.userPayKey)
            // Writing the picked date back into the field fires the TextWatcher, which runs
            // updateDuration.
            R.id.et_fz_start_time -> showDatePicker(v)
            R.id.et_fz_end_time -> showDatePicker(v)
            R.id.et_fz_chengzu_type -> showOptionPicker(v, AppConstants.rentKey)
        }
    }

    /**
     * Checks run in order, and the first one that fails shows a toast and returns without sending
     * anything; et_fz_bank is the id card field and et_fz_payment_type the fee payer field.
     */
    private fun submitContractForm(
        etName: EditText, etMobile: EditText, etIdCard: EditText, etMonthlyRent: EditText,
        etApplyStageCount: EditText, etStartDate: EditText, etEndDate: EditText,
        etHouseAddress: EditText, tvMonthlyPayments: TextView, etNotes: EditText,
        etMerchantName: EditText, etMerchantMobile: EditText, etFeePayer: EditText
    ) {
        val name = AppUtils.getText(etName)
        if (AppUtils.isEmpty(name)) {
            showToast("请输入姓名", "remind_warn")
            etName.requestFocus()
            return
        }
        val mobile = AppUtils.getText(etMobile)
        if (AppUtils.isBlank(mobile)) {
            MainApp.showToast("请填写手机号", "remind_warn")
            return
        }
        // Only the length is checked here, which must be exactly 11 characters.
        if (mobile.length != 11) {
            showToast("手机号格式错误，请重新修改", "remind_warn")
            etMobile.requestFocus()
            return
        }
        val idCard = AppUtils.getText(etIdCard)
        if (AppUtils.isBlank(idCard)) {
            showToast("请输入身份证号", "remind_warn")
            etIdCard.requestFocus()
            return
        }
        // An invalid id card stops the submit and moves the focus back, with no toast from this
        // method.
        if (!AppUtils.isValidIdCard(idCard)) {
            etIdCard.requestFocus()
            return
        }
        val fixtureArea = findViewById<EditText>(R.id.et_fz_area).text.toString()
        if (AppUtils.isBlank(fixtureArea)) {
            MainApp.showToast("请填写房屋面积", "remind_warn")
            findViewById<EditText>(R.id.et_fz_area).requestFocus()
            return
        }
        val startDateRaw = AppUtils.getText(etStartDate)
        if (AppUtils.isBlank(startDateRaw)) {
            showToast("请选择开始时间", "remind_warn")
            return
        }
        val endDateRaw = AppUtils.getText(etEndDate)
        if (AppUtils.isBlank(endDateRaw)) {
            showToast("请选择结束时间", "remind_warn")
            return
        }
        // Stripping the dashes turns the fixed-width yyyy-MM-dd text into yyyyMMdd digits, so
        // numeric order matches calendar order.
        val startDigits = AppUtils.stripDashes(startDateRaw)
        val endDigits = AppUtils.stripDashes(endDateRaw)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        // The date one week before today goes only into the log line and plays no part in any
        // check.
        val weekAgoDigits = AppUtils.stripDashes(dateFormat.format(getWeekBefore(Date())))
        Logger.d("time", "${startDigits.toLong()}:${weekAgoDigits.toLong() - 604800}:${weekAgoDigits.toLong()}")
        // Equal dates are rejected as well, so the end must be at least one day after the start.
        if (startDigits.toLong() >= endDigits.toLong()) {
            showToast("结束时间必须大于开始时间", "remind_warn")
            return
        }
        val rentRaw = AppUtils.getText(etMonthlyRent)
        if (AppUtils.isBlank(rentRaw)) {
            showToast("请输入月租金", "remind_warn")
            etMonthlyRent.requestFocus()
            return
        }
        // Text that does not parse as a number counts as 0.0 and is rejected like a zero rent.
        if ((rentRaw.toDoubleOrNull() ?: 0.0) <= 0) {
            showToast("分期总额必须大于0，请重新调整分期", "remind_warn")
            etMonthlyRent.requestFocus()
            return
        }
        // currentProvince is set only by the city picker or by the prefill.
        if (AppUtils.isBlank(currentProvince)) {
            showToast("请选择房屋所在区域", "remind_warn")
            return
        }
        val houseAddr = AppUtils.getText(etHouseAddress)
        if (AppUtils.isBlank(houseAddr)) {
            showToast("请输入房屋详细地址", "remind_warn")
            etHouseAddress.requestFocus()
            return
        }
        if (AppUtils.isBlank(rentType)) {
            showToast("请选择房屋承租类型", "remind_warn")
            return
        }
        val applyStageCountRaw = AppUtils.getText(etApplyStageCount)
        if (AppUtils.isBlank(applyStageCountRaw)) {
            showToast("请选择房屋分期期数", "remind_warn")
            return
        }
        if (AppUtils.isBlank(payment)) {
            showToast("请选择房屋分期期数", "remind_warn")
            return
        }
        // This checks the text of the fee payer field, not the feePayer variable that is sent.
        if (AppUtils.isBlank(AppUtils.getText(etFeePayer))) {
            showToast("请选择服务费支付方式", "remind_warn")
            return
        }
        if (AppUtils.isBlank(AppUtils.getText(findViewById<EditText>(R.id.et_fz_user_pay)))) {
            showToast("请选择用户支付方式", "remind_warn")
            return
        }
        // The shown monthly payment comes from the prefill or from the last successful quote.
        val monthlyPayments = AppUtils.getText(tvMonthlyPayments)
        if (AppUtils.isBlank(monthlyPayments)) {
            showToast("月还款金额不为空", "remind_warn")
            return
        }
        val merchantName = AppUtils.getText(etMerchantName)
        if (AppUtils.isBlank(merchantName)) {
            showToast("请填写签约经纪人姓名", "remind_warn")
            etMerchantName.requestFocus()
            return
        }
        val merchantMobile = AppUtils.getText(etMerchantMobile)
        if (AppUtils.isBlank(merchantMobile)) {
            showToast("请输入房租负责人联系方式", "remind_warn")
            return
        }
        val notes = AppUtils.getText(etNotes)

        // fromEditContract updates an existing loan through a form body that includes the id.
        // fromNewContract creates a new loan through a multipart body. For any other sourcePage
        // nothing is sent.
        if (sourcePage == AppConstants.fromEditContract) {
            // Editing sends a URL-encoded form that includes the loan id; the lease months and
            // days come from the last updateDuration.
            Logger.d("month11:", "$month:$day")
            val postParam = FormBody.Builder()
                .add("id", loanId!!).add("userCellphone", mobile).add("userName", name)
                .add("userIdentityCard", idCard).add("province", currentProvince!!)
                .add("city", currentCity!!).add("town", currentDistrict)
                .add("houseAddress", houseAddr).add("startDate", startDateRaw).add("endDate", endDateRaw)
                .add("monthlyRent", rentRaw).add("applyStageCount", applyStageCountRaw).add("feePayer", feePayer)
                .add("rentType", rentType!!).add("agentCellphone", merchantMobile).add("notes", notes)
                .add("agentName", merchantName).add("payment", payment).add("paidRent", paidRent)
                .add("monthlyPayments", monthlyPayments).add("fixtureArea", fixtureArea)
                .add("pounage", findViewById<TextView>(R.id.tv_fz_factorage).text.toString())
                .add("plot", findViewById<EditText>(R.id.et_fz_plot_address).text.toString())
                .add("leaseMonth", "${month}").add("leaseDate", "${day}")
                .add("balancePayment", balancePayment!!).build()
            updateContract(postParam)
        } else if (sourcePage == AppConstants.fromNewContract) {
            // Creating sends a multipart form with the same fields as the edit body, minus the id.
            val postParam = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userCellphone", mobile).addFormDataPart("userName", name)
                .addFormDataPart("userIdentityCard", idCard).addFormDataPart("province", currentProvince!!)
                .addFormDataPart("city", currentCity!!).addFormDataPart("town", currentDistrict)
                .addFormDataPart("houseAddress", houseAddr).addFormDataPart("startDate", startDateRaw)
                .addFormDataPart("endDate", endDateRaw)
                .addFormDataPart("monthlyRent", rentRaw).addFormDataPart("applyStageCount", applyStageCountRaw)
                .addFormDataPart("feePayer", feePayer)
                .addFormDataPart("rentType", rentType!!).addFormDataPart("agentCellphone", merchantMobile)
                .addFormDataPart("notes", notes)
                .addFormDataPart("agentName", merchantName).addFormDataPart("payment", payment)
                .addFormDataPart("paidRent", paidRent)
                .addFormDataPart("monthlyPayments", monthlyPayments).addFormDataPart("fixtureArea", fixtureArea)
                .addFormDataPart("pounage", findViewById<TextView>(R.id.tv_fz_factorage).text.toString())
                .addFormDataPart("plot", findViewById<EditText>(R.id.et_fz_plot_address).text.toString())
                .addFormDataPart("balancePayment", balancePayment!!).addFormDataPart("leaseMonth", "${month}")
                .addFormDataPart("leaseDate", "${day}")
                .build()
            submitNewContract(postParam)
        }
    }

    /**
     * The request runs on the IO scheduler and its callbacks on the main thread; on a false status
     * the loading view is hidden and the screen stays open.
     */
    private fun submitNewContract(requestBody: RequestBody) {
        showLoading()
        MainApp.getApiService().createRentingLoan(userId, telphone, token, requestBody)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Consumer<LoanDetailDAO> {
                override fun accept(dao: LoanDetailDAO) {
                    hideLoading()
                    // The response replaces loanDetail, and its contract id becomes the loanId for
                    // FangRepayActivity; the detail object itself is not sent on.
                    if (dao.getStatus()) {
                        loanDetail = dao
                        val intent = Intent(this@NewContractFangActivity, FangRepayActivity::class.java)
                        intent.putExtra("beFrom", sourcePage)
                        intent.putExtra("fqType", fqType)
                        intent.putExtra("loanId", dao.contract.id)
                        startActivity(intent)
                        finish()
                    }
                }
            }, object : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    AppUtils.handleError(t)
                    hideLoading()
                }
            })
    }

    /**
     * loanId is already an empty string or the intent value, so the path argument is never null
     * here.
     */
    private fun updateContract(requestBody: RequestBody) {
        showLoading()
        MainApp.getApiService().patchRentingLoan(userId, loanId!!, telphone, token, requestBody)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Consumer<LoanDetailDAO> {
                override fun accept(dao: LoanDetailDAO) {
                    if (dao.getStatus()) {
                        hideLoading()
                        val intent = Intent(this@NewContractFangActivity, FangRepayActivity::class.java)
                        intent.putExtra("beFrom", sourcePage)
                        intent.putExtra("loanId", dao.contract.id)
                        // The detail forwarded here is the one received in the intent, not the
                        // response.
                        intent.putExtra("loanDetails", loanDetail)
                        startActivity(intent)
                        finish()
                    } else {
                        hideLoading()
                    }
                }
            }, object : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    AppUtils.handleError(t)
                    hideLoading()
                }
            })
    }

    /**
     * Clearing the field down to empty starts no quote; a null argument throws at the !!.
     */
    fun checkTextChange(et: EditText?) {
        et!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.length >= 1) requestMonthlyRepayment()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Reads the current amount and period fields and the fee payer text, and returns early when
     * one of them or payment is empty.
     */
    private fun requestMonthlyRepayment() {
        val amount = AppUtils.getText(findViewById<EditText>(R.id.et_fz_amount))
        val loanPeriod = AppUtils.getText(findViewById<EditText>(R.id.et_fz_loanPeriod))
        val feePayerText = AppUtils.getText(findViewById<EditText>(R.id.et_fz_payment_type))
        val paymentText = AppUtils.getText(findViewById<EditText>(R.id.et_fz_payment_way))

        if (amount == "" || loanPeriod == "" || feePayerText == "" || payment == "") return

        // The query sends the stored codes (feePayer, payment, balancePayment) and the lease
        // month/day values, not the text of the fields.
        MainApp.getApiService()
            .getRentingRepayment(telphone, token, userId, feePayer, amount, loanPeriod, payment, month, day, balancePayment!!)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Consumer<MonthlyRepaymentDAO> {
                override fun accept(dao: MonthlyRepaymentDAO) {
                    Logger.d("json", Gson().toJson(dao))
                    // Only a successful status writes the monthly payment and the fee; a false
                    // status leaves the earlier values on screen.
                    if (dao.status) {
                        findViewById<TextView>(R.id.tv_fz_monthlyPayments).text = "${dao.monthlyRepayments}"
                        findViewById<TextView>(R.id.tv_fz_factorage).text = "${dao.pounage}"
                    }
                }
            }, object : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    // A failed request clears the shown fee but keeps the last monthly payment.
                    findViewById<TextView>(R.id.tv_fz_factorage).text = ""
                    AppUtils.handleError(t)
                    hideLoading()
                }
            })
    }

    /**
     * Equal texts, including two empty fields, clear the label and leave month, day and maxApply
     * unchanged; one empty field returns with no change.
     */
    private fun updateDuration() {
        val start = AppUtils.getText(findViewById<EditText>(R.id.et_fz_start_time))
        val end = AppUtils.getText(findViewById<EditText>(R.id.et_fz_end_time))
        if (start == end) {
            findViewById<TextView>(R.id.tv_sumtime).text = ""
            return
        }
        if (start == "" || end == "") return
        // result[0] is used as months and result[1] as days, so [5, 12] shows "5个月12天" and [5, 0]
        // shows "5个月".
        val result = AppUtils.dateDiff(start, end)
        try {
            maxApply = result[0]
            Logger.d("month", "${maxApply}:${result[0]}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        month = result[0]
        day = result[1]
        if (day != 0) {
            findViewById<TextView>(R.id.tv_sumtime).text = "${result[0]}个月${result[1]}天"
        } else {
            findViewById<TextView>(R.id.tv_sumtime).text = "${result[0]}个月"
        }
    }

    /**
     * Each call builds a fresh picker whose option list depends on selectionType; the chosen index
     * decides which code is stored.
     */
    private fun showOptionPicker(anchorView: View, selectionType: String) {
        optionsPicker = OptionsPickerView(this)
        val options = ArrayList<String>()

        if (selectionType == AppConstants.customerTypeKey) {
            options.add("受薪人士")
            options.add("自雇人士")
        } else if (selectionType == AppConstants.fzPaymentKey) {
            options.add(resources.getString(R.string.user))
            options.add(resources.getString(R.string.estate_company))
        } else if (selectionType == AppConstants.payWayKey) {
            options.add(resources.getString(R.string.pay_debx))
            options.add(resources.getString(R.string.pay_ycxzfsxf))
        } else if (selectionType == AppConstants.userPayKey) {
            options.add(resources.getString(R.string.pay_yyfy))
            options.add(resources.getString(R.string.pay_yefy))
        } else if (selectionType == AppConstants.ownershipKey) {
            options.add(resources.getString(R.string.goufanghetong))
            options.add(resources.getString(R.string.fangchanzheng))
        } else if (selectionType == AppConstants.rentKey) {
            options.add(resources.getString(R.string.zhengzu))
            options.add(resources.getString(R.string.fenzu))
        } else if (selectionType == AppConstants.feeKey) {
            options.add("整月提单")
            options.add("零天合并提单")
            options.add("零天单独提单")
        }

        optionsPicker!!.setPicker(options)
        optionsPicker!!.setCyclic(false)
        optionsPicker!!.setCancelable(true)
        optionsPicker!!.show()
        optionsPicker!!.setOnOptionsSelectListener(object : OptionsPickerView.OnOptionsSelectListener {
            override fun onOptionsSelect(option1: Int, option2: Int, option3: Int) {
                (anchorView as TextView).text = options[option1]
                // The index becomes a two-digit code, so index 0 gives "01" and index 1 gives
                // "02".
                val selectedCode = "0${option1 + 1}"

                if (selectionType == AppConstants.fzPaymentKey || selectionType == AppConstants.jzPaymentKey) {
                    if (selectedCode == "01") feePayer = "user" else feePayer = "agent"
                } else if (selectionType == AppConstants.payWayKey) {
                    // Choosing the payment way also overwrites the fee payer: the first option
                    // means user and the second means agent, and the fee payer field text follows.
                    payment = if (selectedCode == "01") "averageCapital" else "takingBuckle"
                    if (selectedCode == "01") {
                        feePayer = "user"
                        findViewById<EditText>(R.id.et_fz_payment_type).setText(resources.getString(R.string.user))
                    } else {
                        feePayer = "agent"
                        findViewById<EditText>(R.id.et_fz_payment_type).setText(resources.getString(R.string.estate_company))
                    }
                } else if (selectionType == AppConstants.userPayKey) {
                    // These three choices compare against AppConstants.firstOptionCode, not a literal.
                    paidRent = if (selectedCode == AppConstants.firstOptionCode) "chargeOneForOne" else "chargeTwoForOne"
                } else if (selectionType == AppConstants.ownershipKey) {
                    rentType = if (selectedCode == AppConstants.firstOptionCode) "houseContract" else "propertyOwnership"
                } else if (selectionType == AppConstants.rentKey) {
                    rentType = if (selectedCode == AppConstants.firstOptionCode) "entireRent" else "sublet"
                } else if (selectionType == AppConstants.feeKey) {
                    Logger.d("position", "$option1")
                    // The index maps through balancePaymentCodes, so 0 gives "03", 1 gives "02"
                    // and 2 gives "01", matching the three labels listed above.
                    balancePayment = balancePaymentCodes[option1]
                    when (balancePayment) {
                        "03" -> {
                            findViewById<EditText>(R.id.et_fz_loanPeriod).isEnabled = true
                        }
                        "02" -> {
                            findViewById<EditText>(R.id.et_fz_loanPeriod).isEnabled = false
                            // With code "02" the period is the lease months minus one, capped at
                            // 11, so maxApply 8 gives "7" and maxApply 12 gives "11".
                            if (maxApply > 12) {
                                findViewById<EditText>(R.id.et_fz_loanPeriod).setText("11")
                            } else {
                                findViewById<EditText>(R.id.et_fz_loanPeriod).setText("${maxApply - 1}")
                            }
                        }
                        "01" -> {
                            findViewById<EditText>(R.id.et_fz_loanPeriod).isEnabled = false
                            // With code "01" the period equals the lease months, capped at 11, so
                            // maxApply 8 gives "8" and maxApply 15 gives "11".
                            if (maxApply > 11) {
                                findViewById<EditText>(R.id.et_fz_loanPeriod).setText("11")
                            } else {
                                findViewById<EditText>(R.id.et_fz_loanPeriod).setText("$maxApply")
                            }
                        }
                    }
                    // Without dates (or with too short a lease) a zero-day period would come out as 0 or -1.
                    if (balancePayment != "03" && findViewById<EditText>(R.id.et_fz_loanPeriod).text.toString().toInt() < 1) {
                        findViewById<EditText>(R.id.et_fz_loanPeriod).setText("")
                        MainApp.showToast("终止日期必须大于起始日期3个月", "")
                    }
                }
                // Every selection in this picker asks again for a quote with the updated state.
                requestMonthlyRepayment()
            }
        })
        optionsPicker!!.setOnDismissListener(object : OnPickerDismissListener {
            override fun onDismiss(ref: Any?) { optionsPicker!!.dismiss() }
        })
    }

    /**
     * maxApply of 3 or more guarantees at least one choice below.
     */
    private fun showLoanPeriodPicker(anchorView: View) {
        if (maxApply < 3) {
            MainApp.showToast("终止日期必须大于起始日期3个月", "")
            return
        }
        if (month == 3 && day == 0) maxApply = 3
        optionsPicker = OptionsPickerView(this)
        val options = ArrayList<String>()
        // The choices run from 2 up to the lease months minus one, capped at 11, so maxApply 3
        // gives ["2"], 8 gives 2–7 and 20 gives 2–11.
        for (i in 2..minOf(maxApply - 1, 11)) {
            options.add("$i")
        }
        optionsPicker!!.setPicker(options)
        optionsPicker!!.setCyclic(false)
        optionsPicker!!.setCancelable(true)
        optionsPicker!!.setOnOptionsSelectListener(object : OptionsPickerView.OnOptionsSelectListener {
            override fun onOptionsSelect(option1: Int, option2: Int, option3: Int) {
                // The size check keeps an empty list from being indexed.
                if (options.size == 0) return
                (anchorView as EditText).setText(options[option1])
                requestMonthlyRepayment()
            }
        })
        optionsPicker!!.setOnDismissListener(object : OnPickerDismissListener {
            override fun onDismiss(ref: Any?) { optionsPicker!!.dismiss() }
        })
        optionsPicker!!.show()
    }

    /**
     * The wheels span from last year to 29 years ahead and start at the field's date; an empty or
     * unparsable field starts at today.
     */
    private fun showDatePicker(view: View) {
        val calendar = Calendar.getInstance()
        timePicker = TimePickerView(this, TimePickerView.TimeType.YEAR_MONTH_DAY)
        timePicker!!.setRange(calendar.get(Calendar.YEAR) - 1, calendar.get(Calendar.YEAR) + 29)
        val inputText = (view as EditText).text.toString()
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        var date = Date()
        // A parse failure is only logged, and date keeps the current time.
        try { date = sdf.parse(inputText) } catch (e: Exception) { e.printStackTrace() }
        timePicker!!.setTime(date)
        timePicker!!.setCyclic(true)
        timePicker!!.setCancelable(true)
        // The listener writes yyyy-MM-dd back to the tapped field, which is the same format parsed
        // above and read by updateDuration.
        timePicker!!.setOnTimeSelectListener(DateSelectListener(view))
        timePicker!!.setOnDismissListener(object : OnPickerDismissListener {
            override fun onDismiss(ref: Any?) { timePicker!!.dismiss() }
        })
        timePicker!!.show()
    }

    private fun showCityPicker(target: EditText) {
        cityPicker = OptionsPickerView(this)
        cityPicker!!.setPicker(provinceNames, cityNames, districtNames, true)
        cityPicker!!.setCyclic(false)
        cityPicker!!.setCancelable(true)
        // The picker is preselected at the region triple whose joined names equal the field text;
        // break leaves only the district loop, so the cities and provinces after it are still
        // scanned.
        for (pos1 in provinceNames!!.indices) {
            for (pos2 in cityNames[pos1].indices) {
                for (pos3 in districtNames[pos1][pos2].indices) {
                    val combined = "${provinceNames!![pos1]}${cityNames[pos1][pos2]}${districtNames[pos1][pos2][pos3]}"
                    if (target.text.toString() == combined) {
                        cityPicker!!.setSelectOptions(pos1, pos2, pos3)
                        break
                    }
                }
            }
        }
        cityPicker!!.setOnOptionsSelectListener(object : OptionsPickerView.OnOptionsSelectListener {
            override fun onOptionsSelect(option1: Int, option2: Int, option3: Int) {
                // Storing the chosen names in the base-class fields is what the submit body sends,
                // and the joined text lets the next opening preselect the same triple.
                currentProvince = provinceNames!![option1]
                currentCity = cityNames[option1][option2]
                currentDistrict = districtNames[option1][option2][option3]
                target.setText("$currentProvince$currentCity$currentDistrict")
            }
        })
        cityPicker!!.setOnDismissListener(object : OnPickerDismissListener {
            override fun onDismiss(ref: Any?) { cityPicker!!.dismiss() }
        })
        cityPicker!!.show()
    }

    /**
     * Calendar.add handles month and year rollover, so the result is always seven calendar days
     * before the given date.
     */
    fun getWeekBefore(date: Date): Date {
        val cal = Calendar.getInstance()
        cal.time = date
        cal.add(Calendar.DAY_OF_MONTH, -7)
        return cal.time
    }

    /**
     * Both date fields call this on every change, keeping month, day and maxApply in step with the
     * text.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        updateDuration()
    }

    fun getListDo(autoComplete: AutoCompleteTextView?) {
        val query = autoComplete!!.text.toString()
        // A query made only of spaces sends no request.
        if (query.replace(" ", "").isEmpty()) return
        MainApp.getApiService().getLinkedAddress(userId, telphone, token, query)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Consumer<LinkedAddressResp> {
                override fun accept(resp: LinkedAddressResp?) {
                    // Only a retCode of "0000" updates the suggestions; an empty result list keeps
                    // the earlier addressList, which is still handed to the adapter.
                    if (resp!!.retCode == "0000") {
                        val items = resp.body.result
                        if (items != null && items.size > 0) {
                            addressResults = items
                            addressList.clear()
                            for (item in addressResults!!) {
                                addressList.add(item.address)
                            }
                        }
                        // observeOn already delivers this on the main thread, so runOnUiThread
                        // runs the block right away.
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                addressAdapter!!.setItems(addressList)
                            }
                        })
                    }
                }
            }, object : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    AppUtils.handleError(t)
                }
            })
    }

    override fun afterTextChanged(s: Editable) {}
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    /**
     * Holds the date field that opened the picker and writes the chosen date into it as
     * yyyy-MM-dd.
     */
    private class DateSelectListener : TimePickerView.OnTimeSelectListener {
        private val view: View

        constructor(view: View) {
            this.view = view
        }

        override fun onTimeSelect(date: Date) {
            val formattedDate = SimpleDateFormat("yyyy-MM-dd").format(date)
            (view as EditText).setText(formattedDate)
        }
    }
}

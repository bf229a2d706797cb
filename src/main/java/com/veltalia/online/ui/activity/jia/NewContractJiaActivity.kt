/*
 * Runs the form for applying for a decoration installment loan, and the same form for editing an
 * existing contract. onCreate calls initViews, which reads the intent extras and prefills the form
 * from loanDetails when a loanId is given. It then calls loadPayBackInfo, which fetches the
 * repayment methods and period counts that the pickers offer. Picker selections and amount edits
 * update the shared feePayer, payment and currentProvince/currentCity/currentDistrict state, then
 * call refreshMonthlyPayment to get the monthly payment and fee from the server. The next button
 * runs validateAndSubmit, which posts either an edit or a new loan and then opens
 * JiaRepayActivity.
 */
package com.veltalia.online.ui.activity.jia

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import com.veltalia.online.R
import com.veltalia.online.config.AppConstants
import com.veltalia.online.ui.MainApp
import com.veltalia.online.ui.activity.BaseAddressActivity
import com.veltalia.online.ui.model.LoanDetailDAO
import com.veltalia.online.ui.widget.dialog.HelpDialog
import com.veltalia.online.ui.widget.pickerview.OptionsPickerView
import com.veltalia.online.ui.widget.pickerview.TimePickerView
import com.veltalia.online.util.AppUtils
import com.veltalia.online.util.Logger

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.RequestBody

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * 申请装修贷款
 */
class NewContractJiaActivity : BaseAddressActivity(), View.OnClickListener {
    /**
     * Source of the prefilled values in edit mode, and passed on to JiaRepayActivity after a
     * successful edit; fillContractData dereferences it with !!, so any intent with a non-empty
     * loanId must also carry it.
     */
    private var loanDetails: LoanDetailDAO? = null
    /**
     * Compared with AppConstants.fromEditContract to choose between editing (FormBody,
     * submitRepayment) and creating (MultipartBody, submitLoan); also forwarded to the next
     * screen.
     */
    private var beFrom: String? = null
    /**
     * Shared by the type, payment-way and loan-period pickers; each show call replaces it with a
     * new instance.
     */
    private var optionsPicker: OptionsPickerView<String>? = null
    private var timePicker: TimePickerView? = null
    private var cityPicker: OptionsPickerView<String>? = null

    /**
     * Period options from loadPayBackInfo; null until that response arrives.
     */
    private var payMonths: ArrayList<String>? = null
    /**
     * Normalized to "" in initViews when absent, so a non-empty value always means an existing
     * contract.
     */
    private var loanId: String? = null
    /**
     * Only read in onCreate: in edit mode any value other than "01" also locks the name and
     * ID-card fields.
     */
    private var type: String? = null
    /**
     * Fee payer code, either taken from the contract or set by the pickers to "user" or "agent";
     * sent with both the repayment query and the submission.
     */
    private var feePayer: String = ""
    /**
     * A val with no other assignment, so both request bodies always send the payType field with
     * this value unchanged.
     */
    private val payType: String = ""
    /**
     * Repayment method code, set from payBackType in showPaymentWayPicker; validateAndSubmit
     * rejects the form while it is blank.
     */
    private var payment: String = ""
    /**
     * Parallel to payBackType: the label at index i belongs to the code at index i, which is how a
     * picker index is turned into a code.
     */
    private var payBackDesc = ArrayList<String>()
    private var payBackType = ArrayList<String>()


    //********************************* Activity ******************************************

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_contract_jia)
        // Stored in the companion and cleared in onDestroy, so it refers to this screen only while
        // it is alive.
        instance = this

        setToolbar()
        setToolbarColor()

        // Must run before the edit-mode check below, because beFrom is read from the intent inside
        // initViews and is null until then.
        initViews()
        loadAddressData()
        //修改合同时
        if (beFrom == AppConstants.fromEditContract) {
            // Removing the key listener blocks keyboard input while keeping the prefilled text
            // visible.
            findViewById<EditText>(R.id.et_jz_mobile).keyListener = null
            if ("01" != type) {
                findViewById<EditText>(R.id.et_jz_name).keyListener = null
                findViewById<EditText>(R.id.et_jz_bank).keyListener = null
            }
        }
        // Runs after the form is built; if this request fails, the activity finishes, because the
        // period and method pickers cannot be filled.
        loadPayBackInfo()
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }

    private fun initViews() {
        loanId = intent.getStringExtra("loanId")
        beFrom = intent.getStringExtra("beFrom")
        type = intent.getStringExtra("type")
        loanDetails = intent.getSerializableExtra("loanDetails") as LoanDetailDAO?
        if (loanId != null && "" != loanId) {
            fillContractData()
        } else {
            loanId = ""
        }

        findViewById<EditText>(R.id.et_jz_name).requestFocus()

        // Each non-empty edit of the amount asks for a new quote, so typing "5000" may send up to
        // four requests; refreshMonthlyPayment sends nothing until period, payer and method are
        // also filled.
        findViewById<EditText>(R.id.et_jz_amount).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun afterTextChanged(editable: Editable) {
                if (editable.length >= 1) {
                    refreshMonthlyPayment()
                }
            }
        })


        // Every tappable field and the next button are routed through onClick.
        findViewById<Button>(R.id.btn_jz_next).setOnClickListener(this)
        findViewById<EditText>(R.id.et_jz_loanPeriod).setOnClickListener(this)
        findViewById<EditText>(R.id.et_jz_start_time).setOnClickListener(this)
        findViewById<EditText>(R.id.et_jz_end_time).setOnClickListener(this)
        findViewById<EditText>(R.id.et_jz_fitment_address).setOnClickListener(this)
        findViewById<EditText>(R.id.et_jz_payment_type).setOnClickListener(this)
        findViewById<EditText>(R.id.et_jz_payment_way).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_jz_payback_help).setOnClickListener(this)

        val companyName = findViewById<TextView>(R.id.tv_jz_company_name)
        // The company name comes from a stored value in the base class, with "" when none is
        // stored.
        companyName.text = getObject(AppConstants.enterpriseNameKey, "")
        // The contact fields default to the logged-in user's name and phone from the base class.
        findViewById<EditText>(R.id.et_jz_merchant_name).setText(realName)
        findViewById<EditText>(R.id.et_jz_merchant_mobile).setText(telphone)
        val rentAddress = findViewById<AutoCompleteTextView>(R.id.et_jz_rentAddress)
        rentAddress.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
    }

    //修改合同时，填充数据
    private fun fillContractData() {
        // Requires loanDetails to be non-null; the contract fields are copied one by one into the
        // matching inputs.
        val contract = loanDetails!!.contract
        findViewById<EditText>(R.id.et_jz_name).setText(contract.userName)
        findViewById<EditText>(R.id.et_jz_mobile).setText(contract.userCellphone)
        findViewById<EditText>(R.id.et_jz_bank).setText(contract.userIdentityCard)
        findViewById<TextView>(R.id.tv_jz_factorage).text = contract.pounage


        val startStr = contract.startDate
        val endStr = contract.endDate
        // The end date is copied only when the start date is non-empty, so both date fields are
        // either filled together or left empty.
        if (startStr != "") {
            findViewById<EditText>(R.id.et_jz_start_time).setText(startStr)
            findViewById<EditText>(R.id.et_jz_end_time).setText(endStr)
        }
        findViewById<EditText>(R.id.et_jz_description).setText(contract.notes)
        findViewById<TextView>(R.id.tv_jz_monthlyPayments).text = contract.monthlyPayments
        findViewById<EditText>(R.id.et_jz_loanPeriod).setText(contract.applyStageCount)
        findViewById<EditText>(R.id.et_jz_amount).setText(contract.loanAmount)

        // Province, city and town are concatenated with no separator, which is exactly the string
        // showAddressPicker builds and searches for when it preselects the current address.
        findViewById<EditText>(R.id.et_jz_fitment_address).setText(contract.province + contract.city + contract.town)
        findViewById<AutoCompleteTextView>(R.id.et_jz_rentAddress).setText(contract.houseAddress)
        findViewById<TextView>(R.id.tv_jz_monthlyPayments).text = contract.monthlyPayments
        findViewById<EditText>(R.id.et_homeAmount).setText(contract.homeAmount.toString())

        val payer = contract.feePayer
        // The stored codes are kept only when non-empty; the displayed labels are derived from the
        // codes through AppUtils.
        if (payer != "") {
            this.feePayer = payer
            findViewById<EditText>(R.id.et_jz_payment_type).setText(AppUtils.getFeePayerName(this, payer))
        }
        val paymentCode = contract.payment
        if (paymentCode != "") {
            this.payment = paymentCode
            findViewById<EditText>(R.id.et_jz_payment_way).setText(AppUtils.getPaymentText(this, paymentCode))
        }
        // Validation and submission read these fields, not the displayed address text, so without
        // this an unchanged address would fail the "select area" check.
        currentProvince = contract.province
        currentCity = contract.city
        currentDistrict = contract.town
        findViewById<EditText>(R.id.et_jz_fitment_area).setText(contract.fixtureArea.toString())
    }

    //********************************** 网络请求 *****************************************

    //获取还款方式与支持的分期期数
    private fun loadPayBackInfo() {
        showLoading()
        // subscribeOn moves the request onto the IO scheduler and observeOn delivers the result on
        // the main thread; the order of these two calls does not change that.
        MainApp.apiService.getPayBack(userId, telphone, token)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    hideLoading()
                    if (it.status) {
                        payMonths = it.result.supportMonth
                        if (it.result.supportPayBack != null) {
                            // Both lists are cleared and then refilled in the same loop so they
                            // stay parallel and index-aligned.
                            payBackDesc.clear()
                            payBackType.clear()
                            for (i in 0..(it.result.supportPayBack!!.size - 1)) {
                                Logger.e("set", "" + it.result.supportPayBack!![i].desc + ":" + it.result.supportPayBack!![i].type)
                                payBackDesc.add(it.result.supportPayBack!![i].desc)
                                payBackType.add(it.result.supportPayBack!![i].type)

                            }
                        }

                    } else {
                        // A failed status only shows the server message; unlike a network error,
                        // the screen stays open.
                        showToast(it.message, "")
                    }
                }, Consumer {
                    hideLoading()
                    Logger.e("error", it.message)
                    AppUtils.handleError(it)
                    // Errors close the screen after reporting them.
                    finish()
                })
    }


    /**
     * 提交申请
     */
    private fun validateAndSubmit(name: EditText?, mobile: EditText?,
                                  bank: EditText?, amount: EditText?,
                                  loanPeriod: EditText?,
                                  startTime: EditText?, endTime: EditText?,
                                  rentAddress: EditText?,
                                  monthlyPayments: TextView?,
                                  description: EditText?,
                                  merchantName: EditText?,
                                  merchantMobile: EditText?,
                                  paymentType: EditText?) {
        // Checks run in a fixed order and stop at the first failure, which shows a toast and, for
        // most fields, moves focus to the offending input.
        val name_s = AppUtils.getText(name)
        if (AppUtils.isEmpty(name_s)) {
            showToast("请输入姓名", "remind_warn")
            name!!.requestFocus()
            return
        }

        val mobile_s = AppUtils.getText(mobile)
        if (AppUtils.isBlank(mobile_s)) {
            showToast("请输入手机号", "remind_warn")
            mobile!!.requestFocus()
            return
        }
        // Only the length is checked: any 11-character value passes, and 10 or 12 characters fail.
        if (mobile_s.length != 11) {
            showToast("手机号格式错误，请重新修改", "remind_warn")
            mobile!!.requestFocus()
            return
        }

        val bank_s = AppUtils.getText(bank)
        if (AppUtils.isBlank(bank_s)) {
            showToast("请输入身份证号", "remind_warn")
            bank!!.requestFocus()
            return
        }
        if (!AppUtils.isValidIdCard(bank_s)) {
            showToast("身份证号不合法", "remind_warn")
            bank!!.requestFocus()
            return
        }

        val start_time_s = AppUtils.getText(startTime)
        if (AppUtils.isBlank(start_time_s)) {
            showToast("请选择开始时间", "remind_warn")
            return
        }

        val end_time_s = AppUtils.getText(endTime)
        if (AppUtils.isBlank(end_time_s)) {
            showToast("请选择结束时间", "remind_warn")
            return
        }

        // The start must be strictly earlier than the end, so picking the same day for both is
        // rejected.
        val start_time_long = AppUtils.dateToMillis(start_time_s).toLong()
        val end_time_long = AppUtils.dateToMillis(end_time_s).toLong()
        if (start_time_long >= end_time_long) {
            showToast("结束时间必须大于开始时间", "remind_warn")
            return
        }
        //装修金额
        val homeAmount_s = AppUtils.getText(findViewById(R.id.et_homeAmount))
        if (AppUtils.isBlank(homeAmount_s)) {
            showToast("请输入装修金额", "remind_warn")
            findViewById<EditText>(R.id.et_homeAmount).requestFocus()
            return
        }
        val amount_s = AppUtils.getText(amount)
        if (AppUtils.isBlank(amount_s)) {
            showToast("请输入申请分期金额", "remind_warn")
            amount!!.requestFocus()
            return
        }
        if (amount_s.toDouble() <= 0) {
            MainApp.showToast("分期金额必须大于0", "remind_warn")
            amount!!.requestFocus()
            return
        }
        // The loan may equal the decoration amount: with 100000 for both it passes, but 100001
        // against 100000 fails.
        if (homeAmount_s.toDouble() < amount_s.toDouble()) {
            amount!!.requestFocus()
            showToast("申请分期金额须小于等于装修合同金额", "remind_warn")
            return
        }


        // The area is checked through currentProvince, which is set by the address picker or by
        // fillContractData, not through the field text.
        if (AppUtils.isBlank(currentProvince)) {
            showToast("请选择房屋所在区域", "remind_warn")
            return
        }
        val rentAddress_s = AppUtils.getText(rentAddress)
        if (AppUtils.isBlank(rentAddress_s)) {
            showToast("请输入房屋详细地址", "remind_warn")
            rentAddress!!.requestFocus()
            return
        }
        val loanPeriod_s = AppUtils.getText(loanPeriod)
        if (AppUtils.isBlank(loanPeriod_s)) {
            showToast("请选择家装分期期数", "remind_warn")
            return
        }

        // The method is checked through its code, but the payer is checked through the text shown
        // in its field.
        if (AppUtils.isBlank(payment)) {
            showToast("请选择服务费支付方式", "remind_warn")
            return
        }
        if (AppUtils.isBlank(AppUtils.getText(paymentType))) {
            showToast("请选择服务费支付方", "remind_warn")
            return
        }
        // This text is only filled by a successful refreshMonthlyPayment or by prefill, so a quote
        // must exist before submitting.
        val monthlyPayments_s = AppUtils.getText(monthlyPayments)
        if (AppUtils.isBlank(monthlyPayments_s)) {
            showToast("请填写月还款金额", "remind_warn")
            return
        }



        val agentName_s = AppUtils.getText(merchantName)
        if (AppUtils.isBlank(agentName_s)) {
            showToast("请填写装修项目负责人", "remind_warn")
            merchantName!!.requestFocus()
            return
        }
        val agentCellphone_s = AppUtils.getText(merchantMobile)
        if (AppUtils.isBlank(agentCellphone_s)) {
            showToast("请输入装修负责人联系方式", "remind_warn")
            return
        }
        val fixtureArea_s = AppUtils.getText(findViewById<EditText>(R.id.et_jz_fitment_area))
        if (AppUtils.isBlank(fixtureArea_s)) {
            showToast("请输入装修面积", "remind_warn")
            return
        }


        val description_s = AppUtils.getText(description)

        // Edit mode sends a urlencoded form that includes the contract id; creation sends a
        // multipart form with the same fields and no id.
        if (beFrom == AppConstants.fromEditContract) {
            val body = FormBody.Builder()
                    .add("id", loanId!!)
                    .add("homeAmount", homeAmount_s)
                    .add("userCellphone", mobile_s)
                    .add("userName", name_s)
                    .add("userIdentityCard", bank_s)
                    .add("province", currentProvince!!)
                    .add("city", currentCity!!)
                    .add("town", currentDistrict)
                    .add("houseAddress", rentAddress_s)
                    .add("startDate", start_time_s)
                    .add("endDate", end_time_s)
                    .add("applyStageCount", loanPeriod_s)
                    .add("feePayer", feePayer)
                    .add("loanAmount", amount_s)
                    .add("agentName", agentName_s)
                    .add("agentCellphone", agentCellphone_s)
                    .add("notes", description_s)
                    .add("payType", payType)
                    .add("payment", payment)
                    .add("monthlyPayments", monthlyPayments_s)
                    .add("homeAmount", homeAmount_s)
                    .add("pounage", findViewById<TextView>(R.id.tv_jz_factorage).text.toString())
                    .add("fixtureArea", findViewById<EditText>(R.id.et_jz_fitment_area).text.toString())
                    .build()
            submitRepayment(body)
        } else {
            val body = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("homeAmount", homeAmount_s)
                    .addFormDataPart("userCellphone", mobile_s)
                    .addFormDataPart("userName", name_s)
                    .addFormDataPart("userIdentityCard", bank_s)
                    .addFormDataPart("province", currentProvince!!)
                    .addFormDataPart("city", currentCity!!)
                    .addFormDataPart("town", currentDistrict)
                    .addFormDataPart("houseAddress", rentAddress_s)
                    .addFormDataPart("startDate", start_time_s)
                    .addFormDataPart("endDate", end_time_s)
                    .addFormDataPart("applyStageCount", loanPeriod_s)
                    .addFormDataPart("feePayer", feePayer)
                    .addFormDataPart("loanAmount", amount_s)
                    .addFormDataPart("agentName", agentName_s)
                    .addFormDataPart("agentCellphone", agentCellphone_s)
                    .addFormDataPart("notes", description_s)
                    .addFormDataPart("payType", payType)
                    .addFormDataPart("payment", payment)
                    .addFormDataPart("monthlyPayments", monthlyPayments_s)
                    .addFormDataPart("homeAmount", homeAmount_s)
                    .addFormDataPart("pounage", findViewById<TextView>(R.id.tv_jz_factorage).text.toString())
                    .addFormDataPart("fixtureArea", findViewById<EditText>(R.id.et_jz_fitment_area).text.toString())
                    .build()
            submitLoan(body)
        }

    }

    //申请新家装
    private fun submitLoan(body: RequestBody) {
        // On a true status the new contract id is passed to the repayment screen and this screen
        // closes; a false status only hides the loading indicator.
        showLoading()
        MainApp.apiService.createDecorationLoan(userId, telphone, token, body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    hideLoading()
                    if (it.status) {
                        val intent = Intent(this@NewContractJiaActivity, JiaRepayActivity::class.java)
                        intent.putExtra("beFrom", beFrom)
                        intent.putExtra("loanId", it.contract.id)
                        startActivity(intent)
                        finish()
                    }
                }, Consumer {
                    AppUtils.handleError(it)
                    hideLoading()
                })
    }

    //提交修改后的合同
    private fun submitRepayment(body: RequestBody) {
        showLoading()
        // loanId must be non-empty here; only the edit branch reaches this call.
        MainApp.apiService.patchDecorationLoan(userId, loanId!!, telphone, token, body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    hideLoading()
                    if (it.status) {
                        val intent = Intent(this@NewContractJiaActivity, JiaRepayActivity::class.java)
                        // Unlike creation, an edit also forwards the original loanDetails to the
                        // next screen.
                        intent.putExtra("loanDetails", loanDetails)
                        intent.putExtra("beFrom", beFrom)
                        intent.putExtra("loanId", it.contract.id)
                        startActivity(intent)
                        finish()
                    }
                }, Consumer {
                    hideLoading()
                    runOnUiThread { AppUtils.handleError(it) }
                })
    }

    //*********************************** 点击事件 ******************************************

    override fun onClick(view: View) {
        when (view.id) {
            // Shows the repayment help text in a dialog.
            R.id.iv_jz_payback_help -> HelpDialog(this, resources.getString(R.string.jz_payback), R.style.edit_AlertDialog_style).show()
            R.id.btn_jz_next -> {
                // Passes every form view to the validator, which reads them in its own order.
                validateAndSubmit(findViewById(R.id.et_jz_name),
                        findViewById(R.id.et_jz_mobile),
                        findViewById(R.id.et_jz_bank),
                        findViewById(R.id.et_jz_amount),
                        findViewById(R.id.et_jz_loanPeriod),
                        findViewById(R.id.et_jz_start_time),
                        findViewById(R.id.et_jz_end_time),
                        findViewById<AutoCompleteTextView>(R.id.et_jz_rentAddress),
                        findViewById(R.id.tv_jz_monthlyPayments),
                        findViewById(R.id.et_jz_description),
                        findViewById(R.id.et_jz_merchant_name),
                        findViewById(R.id.et_jz_merchant_mobile),
                        findViewById(R.id.et_jz_payment_type)
                        )
            }

            // Both date fields share one picker, which writes back into whichever field was
            // tapped.
            R.id.et_jz_start_time -> showDatePicker(view)
            R.id.et_jz_end_time -> showDatePicker(view)
            R.id.et_jz_fitment_address -> showAddressPicker(findViewById(R.id.et_jz_fitment_address))
            R.id.et_jz_loanPeriod -> showLoanPeriodPicker(view)
            // The payer field uses the decoration options: user first, decoration company second.
            R.id.et_jz_payment_type -> showTypePicker(view, AppConstants.jzPaymentKey)
            R.id.et_jz_payment_way -> showPaymentWayPicker(view)
        }
    }

    //还款金额,月还款金额，服务费
    private fun refreshMonthlyPayment() {
        val amount_s = AppUtils.getText(findViewById(R.id.et_jz_amount))
        val loanPeriod_s = AppUtils.getText(findViewById(R.id.et_jz_loanPeriod))
        val paymentType_s = AppUtils.getText(findViewById(R.id.et_jz_payment_type))
        val paymentWay_s = AppUtils.getText(findViewById(R.id.et_jz_payment_way))

        // All four displayed fields must be non-empty, but the request sends the feePayer and
        // payment codes, not their labels.
        if (amount_s != "" && loanPeriod_s != "" && paymentType_s != "" && paymentWay_s != "") {
            MainApp.apiService.getDecorationRepayment(telphone, token, userId, feePayer, amount_s, loanPeriod_s, payment)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        // A true status fills the monthly payment and fee fields; a false status
                        // leaves the old values in place.
                        if (it.status) {
                            val monthlyPayments = findViewById<TextView>(R.id.tv_jz_monthlyPayments)
                            monthlyPayments.text = "" + it.monthlyRepayments
                            val factorage = findViewById<TextView>(R.id.tv_jz_factorage)
                            factorage.text = "" + it.pounage
                        }
                    }, Consumer {
                        AppUtils.handleError(it)
                    })
        }
    }

    private fun showTypePicker(view: View?, type: String) {
        optionsPicker = OptionsPickerView(this)

        // The option list depends on the key; an unknown key leaves it empty.
        var items = ArrayList<String>()

        if (type == AppConstants.customerTypeKey) {
            items.add("受薪人士")
            items.add("自雇人士")
        } else if (type == AppConstants.yesNoFlagKey) {
            items.add(resources.getString(R.string.`is`))
            items.add(resources.getString(R.string.not))
        } else if (type == AppConstants.fzPaymentKey) {
            items.add(resources.getString(R.string.user))
            items.add(resources.getString(R.string.estate_company))
        } else if (type == AppConstants.jzPaymentKey) {
            items.add(resources.getString(R.string.user))
            items.add(resources.getString(R.string.decorate_company))
        } else if (type == AppConstants.payWayKey) {
            // Refers to payBackDesc itself, so this branch shows the server-supplied method
            // labels.
            items = payBackDesc
        } else if (type == AppConstants.userPayKey) {
            items.add(resources.getString(R.string.pay_yyfy))
            items.add(resources.getString(R.string.pay_yefy))
        } else if (type == AppConstants.ownershipKey) {
            items.add(resources.getString(R.string.goufanghetong))
            items.add(resources.getString(R.string.fangchanzheng))
        }


        optionsPicker!!.setPicker(items)
        optionsPicker!!.setCyclic(false)
        optionsPicker!!.setCancelable(true)
        optionsPicker!!.show()
        optionsPicker!!.setOnOptionsSelectListener { options1, option2, options3 ->
            (view as EditText).setText(items[options1])

            // Maps the chosen index to a two-digit code: index 0 gives "01" and index 1 gives
            // "02".
            val stype = "0" + (options1 + 1).toString()
            Logger.e("stype", "" + stype)
            // For either payer key, the first option sets "user" and any other option sets
            // "agent".
            if (type == AppConstants.fzPaymentKey || type == AppConstants.jzPaymentKey) {
                if (stype == "01") {
                    feePayer = "user"
                } else {
                    feePayer = "agent"
                }
            } else if (type == AppConstants.payWayKey) {
                // In this branch the first option sets averageCapital, forces the payer to user
                // and locks the payer field; any other option sets takingBuckle and unlocks the
                // field.
                if (stype == "01") {
                    payment = "averageCapital"
                } else {
                    payment = "takingBuckle"
                }

                if (stype == "01") {
                    feePayer = "user"
                    findViewById<EditText>(R.id.et_jz_payment_type).setText(resources.getString(R.string.user))
                    findViewById<EditText>(R.id.et_jz_payment_type).isFocusable = false
                    findViewById<EditText>(R.id.et_jz_payment_type).isEnabled = false
                } else {
                    findViewById<EditText>(R.id.et_jz_payment_type).isFocusable = true
                    findViewById<EditText>(R.id.et_jz_payment_type).isEnabled = true
                }

            }
            // Every selection requests a new quote, because the payer and the method both affect
            // the fee.
            refreshMonthlyPayment()
        }
        optionsPicker!!.setOnDismissListener { o -> optionsPicker!!.dismiss() }
    }

    private fun showPaymentWayPicker(view: View?) {
        optionsPicker = OptionsPickerView(this)

        // The labels shown are payBackDesc; the chosen index is turned into a method code through
        // payBackType.
        val items = payBackDesc
        optionsPicker!!.setPicker(items)
        optionsPicker!!.setCyclic(false)
        optionsPicker!!.setCancelable(true)
        optionsPicker!!.show()
        optionsPicker!!.setOnOptionsSelectListener { options1, option2, options3 ->
            (view as EditText).setText(items[options1])
            payment = payBackType[options1]
            // takingBuckle forces the payer to user and disables the payer field; any other method
            // re-enables it without changing the payer already chosen.
            if (payment == "takingBuckle") {
                feePayer = "user"
                findViewById<EditText>(R.id.et_jz_payment_type).setText(resources.getString(R.string.user))
                findViewById<EditText>(R.id.et_jz_payment_type).isFocusable = false
                findViewById<EditText>(R.id.et_jz_payment_type).isEnabled = false
            } else {
                findViewById<EditText>(R.id.et_jz_payment_type).isFocusable = true
                findViewById<EditText>(R.id.et_jz_payment_type).isEnabled = true
            }
            refreshMonthlyPayment()
        }
        optionsPicker!!.setOnDismissListener { o -> optionsPicker!!.dismiss() }
    }

    private fun showLoanPeriodPicker(view: View?) {
        optionsPicker = OptionsPickerView(this)
        // Takes payMonths as it is when the picker opens; the listener dereferences it, so it
        // relies on loadPayBackInfo having already answered.
        val months = payMonths
        optionsPicker!!.setPicker(months)
        optionsPicker!!.setCyclic(false)
        optionsPicker!!.setCancelable(true)
        optionsPicker!!.setOnOptionsSelectListener { options1, option2, options3 ->
            if (months!!.size != 0) {
                (view as EditText).setText(months[options1])
                refreshMonthlyPayment()
            }
        }
        optionsPicker!!.setOnDismissListener { o -> optionsPicker!!.dismiss() }
        // Here show is called after the listeners are set.
        optionsPicker!!.show()
    }

    /**
     * 开始分期时间和结束时间
     * @param view
     */
    private fun showDatePicker(view: View?) {
        var date: Date
        val cal = Calendar.getInstance()
        timePicker = TimePickerView(this, TimePickerView.TimeType.YEAR_MONTH_DAY)
        // Allows years from one before the current year to 29 after it: if the current year is Y,
        // the range is Y-1 to Y+29.
        timePicker!!.setRange(cal.get(Calendar.YEAR) - 1, cal.get(Calendar.YEAR) + 29)

        // Opens on the date already shown in the field; an empty or unparsable value makes parse
        // throw, so the picker keeps today's date.
        val shownDate = (view as EditText).text.toString()
        date = Date()
        try {
            val format = SimpleDateFormat("yyyy-MM-dd")
            date = format.parse(shownDate)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        timePicker!!.setTime(date)
        timePicker!!.setCyclic(true)
        timePicker!!.setCancelable(true)
        //时间选择后回调
        timePicker!!.setOnTimeSelectListener {
            // Writes the date back in the same yyyy-MM-dd format that is parsed above and sent as
            // startDate/endDate.
            val sdf = SimpleDateFormat("yyyy-MM-dd")

            val time = sdf.format(it)
            view.setText(time)
        }
        timePicker!!.setOnDismissListener({ timePicker!!.dismiss() })
        timePicker!!.show()
    }


    /**
     * 选择省市区
     * @param editText
     */
    private fun showAddressPicker(editText: EditText?) {
        cityPicker = OptionsPickerView(this)
        // The three lists form one tree: cityNames[i] holds the cities of province i, and
        // districtNames[i][j] holds the districts of city j in that province.
        cityPicker!!.setPicker(provinceNames, cityNames, districtNames, true)
        cityPicker!!.setCyclic(false)
        cityPicker!!.setCancelable(true)
        // Looks for the province+city+district string that equals the field text so the picker
        // opens on it; break only leaves the district loop, so scanning goes on and a later equal
        // string would replace the selection.
        run {
            var i = 0
            val provinceCount = provinceNames!!.size
            while (i < provinceCount) {
                val cityCount = cityNames[i]!!.size
                for (j in 0 until cityCount) {
                    val districtCount = districtNames[i]!![j].size
                    for (k in 0 until districtCount) {
                        val candidate = provinceNames!![i] + cityNames[i]!![j] + districtNames[i]!![j][k]
                        if (editText!!.text.toString() == candidate) {
                            cityPicker!!.setSelectOptions(i, j, k)
                            break
                        }
                    }
                }
                i++
            }
        }
        // The selected names go into the current* fields that validation and both request bodies
        // read, and the field shows them in the same concatenated form that prefill uses.
        cityPicker!!.setOnOptionsSelectListener { options1, option2, options3 ->
            val provinceName = provinceNames!![options1]
            val cityName = cityNames[options1]!![option2]
            val districtName = districtNames[options1]!![option2][options3]
            currentProvince = provinceName
            currentCity = cityName
            currentDistrict = districtName
            editText!!.setText(currentProvince + currentCity + currentDistrict)
        }
        cityPicker!!.setOnDismissListener { cityPicker!!.dismiss() }
        cityPicker!!.show()
    }

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy, so it holds the live screen between those two
         * calls.
         */
        private var instance: NewContractJiaActivity? = null
    }

}

/*
 * Shows a three-page contract screen whose pages are picked with three radio buttons and whose
 * badge icons follow contract state fetched from the server. onCreateView inflates the layout,
 * onActivityCreated wires the pager adapter, the tab listeners and the search button, and onResume
 * calls refreshBadges each time the fragment returns to the foreground. refreshBadges sends the
 * stored user id, phone and token, and a 401 or 403 reply wipes the stored session and opens the
 * login screen.
 */
package com.veltalia.online.ui.fragment

import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import com.veltalia.online.R
import com.veltalia.online.config.AppConstants
import com.veltalia.online.ui.MainApp
import com.veltalia.online.ui.activity.BaseFragment
import com.veltalia.online.ui.activity.LoginActivity
import com.veltalia.online.ui.activity.SeekActivity
import com.veltalia.online.ui.model.ContractResp
import com.veltalia.online.ui.widget.CustomViewPager
import com.veltalia.online.util.AppUtils
import com.veltalia.online.util.IntentUtil
import com.veltalia.online.util.PreferenceUtils
import retrofit2.HttpException

class ContractFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * The three pages are built once, together with this fragment, and the adapter hands back
     * these same instances, so list order is page order (ContractTab1Fragment is index 0).
     */
    private val tabs = ContractTabList()
    private var rootView: View? = null
    private var pagerAdapter: FragmentPagerAdapter? = null

    private class ContractTabList : ArrayList<Fragment>() {
        init {
            add(ContractTab1Fragment())
            add(ContractTab2Fragment())
            add(ContractTab3Fragment())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_index_contract, container, false)
        // On KitKat and later the root layout is padded down by the status bar height, so content
        // starts below the bar; older versions get no padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val rootLayout = rootView!!.findViewById<LinearLayout>(R.id.rootlayout)
            rootLayout.setPadding(0, AppUtils.getStatusBarHeight(activity?.window), 0, 0)
        }
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The adapter must exist before the pager is given it a few lines below.
        initPagerAdapter()
        val pager = view!!.findViewById<CustomViewPager>(R.id.mViewPager)
        pager.adapter = pagerAdapter

        val tab1 = view!!.findViewById<RadioButton>(R.id.tab1)
        tab1.setOnCheckedChangeListener(this)
        val tab2 = view!!.findViewById<RadioButton>(R.id.tab2)
        tab2.setOnCheckedChangeListener(this)
        val tab3 = view!!.findViewById<RadioButton>(R.id.tab3)
        tab3.setOnCheckedChangeListener(this)
        val searchImg = view!!.findViewById<ImageView>(R.id.searchImg)
        searchImg.setOnClickListener {
            IntentUtil.startActivity(this.activity, SeekActivity::class.java)
        }
        // The listeners are attached first, so checking tab1 here also runs onCheckedChanged and
        // moves the pager to page 0; the next line then sets the same page again.
        tab1.isChecked = true
        pager.currentItem = 0
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        refreshBadges()
    }

    private fun initPagerAdapter(): Unit {
        // childFragmentManager is used because the pages are nested inside this fragment.
        pagerAdapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return tabs[position]
            }

            override fun getCount(): Int {
                return tabs.size
            }
        }
    }

    /**
     * Every stored session key is removed, and then isOnline is written back as false, so later
     * reads find an explicit offline flag rather than a missing value. The hosting activity is
     * finished and the login screen is started from it.
     */
    private fun clearSessionAndLogin(): Unit {
        PreferenceUtils.remove(activity, AppConstants.storeMessageCountKey)
        PreferenceUtils.remove(activity, AppConstants.userIdKey)
        PreferenceUtils.remove(activity, AppConstants.tokenKey)
        PreferenceUtils.remove(activity, AppConstants.phoneKey)
        PreferenceUtils.remove(activity, AppConstants.usernameKey)
        PreferenceUtils.remove(activity, AppConstants.isOnlineKey)
        PreferenceUtils.remove(activity, AppConstants.fqTypeKey)
        PreferenceUtils.remove(activity, AppConstants.enterpriseNameKey)
        PreferenceUtils.remove(activity, AppConstants.realNameKey)
        PreferenceUtils.remove(activity, AppConstants.passwordKey)
        PreferenceUtils.remove(activity, AppConstants.isBankCardKey)
        PreferenceUtils.remove(activity, AppConstants.isRealKey)
        PreferenceUtils.remove(activity, AppConstants.isUploadKey)
        PreferenceUtils.put(activity, AppConstants.isOnlineKey, false)
        activity?.finish()
        IntentUtil.startActivity(activity, LoginActivity::class.java)
    }
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // An unchecked event names no page to show, so only a newly checked button moves the
        // pager.
        if (!isChecked) {
            return
        }
        // Tab ids map to page indexes 0, 1 and 2, in the same order as ContractTabList; any other
        // id is ignored.
        when (compoundButton.id) {
            R.id.tab1 -> {
                val pager = view!!.findViewById<CustomViewPager>(R.id.mViewPager)
                pager.currentItem = 0
            }
            R.id.tab2 -> {
                val pager = view!!.findViewById<CustomViewPager>(R.id.mViewPager)
                pager.currentItem = 1
            }
            R.id.tab3 -> {
                val pager = view!!.findViewById<CustomViewPager>(R.id.mViewPager)
                pager.currentItem = 2
            }
            else -> {
            }
        }
    }

    fun refreshBadges() {
        // Missing preferences fall back to the empty string, so the request is still sent with
        // blank values.
        val token = PreferenceUtils.get(activity, AppConstants.tokenKey, "") as String
        val phone = PreferenceUtils.get(activity, AppConstants.phoneKey, "") as String
        val userId = PreferenceUtils.get(activity, AppConstants.userIdKey, "") as String
        // The request runs on the io scheduler and its result is handled on the main thread, where
        // the badge views may be touched; compose(bindToLifecycle()) ties the subscription to this
        // fragment's lifecycle.
        MainApp.apiService
                .getContractState(userId, phone, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(Consumer<ContractResp> {
                    // Badges change only when the response carries counts; a null response or null
                    // counts leave them as they were. The flags map to badges out of order: audit
                    // sets msg2, through sets msg3, supply sets msg1. INVISIBLE hides an icon but
                    // keeps its layout space.
                    if (it != null && it.contractCounts != null) {
                        if (it.contractCounts.contractCounts.auditStateCount) {
                            view!!.findViewById<ImageView>(R.id.msg2).visibility = View.VISIBLE
                        } else {
                            view!!.findViewById<ImageView>(R.id.msg2).visibility = View.INVISIBLE
                        }
                        if (it.contractCounts.contractCounts.throughStateCount) {
                            view!!.findViewById<ImageView>(R.id.msg3).visibility = View.VISIBLE
                        } else {
                            view!!.findViewById<ImageView>(R.id.msg3).visibility = View.INVISIBLE
                        }
                        if (it.contractCounts.contractCounts.supplyStateCount) {
                            view!!.findViewById<ImageView>(R.id.msg1).visibility = View.VISIBLE
                        } else {
                            view!!.findViewById<ImageView>(R.id.msg1).visibility = View.INVISIBLE
                        }
                    }
                }, Consumer<Throwable> {
                    // Any other error, such as a network failure or a different HTTP code, is only
                    // logged and leaves the badges unchanged.
                    it.printStackTrace()
                    // Only a refused login (HTTP 401 or 403) ends the session
                    if (it is HttpException) {
                        if (it.code() == 401 || it.code() == 403) {
                            clearSessionAndLogin()
                        }
                    }
                })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

/*
 * Holds monthly principal and interest as Doubles, with the repayment time as a String.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

data class LoanRepaymentHistorysBean(
    var monthPrincipal: Double,   //本金
    var monthInterest: Double,   //利息
    var repaymentTime: String      //还款时间
): Serializable

/*
 * One repayment history record in which every field, the amount included, is kept as a String.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

data class LoanRepaymentHistoryEntity(
    var id: String,
    var repayAmount: String,  //已还款额，科目
    var period: String,   //期数
    var repayDate: String    //时间
): Serializable

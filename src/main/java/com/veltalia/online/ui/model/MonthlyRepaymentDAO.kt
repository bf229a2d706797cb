/*
 * Holds the monthly repayment amount and the monthly service fee as Strings, plus a Boolean status
 * flag.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

data class MonthlyRepaymentDAO(
    var monthlyRepayments: String,  //月还款额
    var status: Boolean,    //是否还过，否true还没
    var pounage: String    //月服务费
): Serializable

/*
 * Pairs a total amount with a mutable list of LoanRepaymentHistorysBean entries, extending
 * ApiResponse.
 */
package com.veltalia.online.ui.model

data class RepayResp(
    var totalAmount: Double,
    var loanRepaymentHistorys: MutableList<LoanRepaymentHistorysBean>
) : ApiResponse()

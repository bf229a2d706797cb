/*
 * ApiResponse subtype carrying a ContractBeanX value alongside a token string.
 */
package com.veltalia.online.ui.model

data class LoanItemDAO(
    var contracts: ContractBeanX,
    var token: String
) : ApiResponse()

/*
 * ApiResponse subtype carrying a single ContractBean in its contract field.
 */
package com.veltalia.online.ui.model

data class LoanDetailDAO(
    var contract: ContractBean
) : ApiResponse()

/*
 * ApiResponse subtype whose only field is the nested ContractCountsBeanX wrapper.
 */
package com.veltalia.online.ui.model

data class ContractResp(
    var contractCounts: ContractCountsBeanX
) : ApiResponse()

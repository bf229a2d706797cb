/*
 * Wraps one page of ContractBeanL entries with the page number, page size, total pages and total
 * item count.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

data class ContractBeanX(
    var pageNo: Int,
    var totalPage: Int,
    var pageSize: Int,
    var totalCount: Int,
    var contracts: List<ContractBeanL>,
) : Serializable

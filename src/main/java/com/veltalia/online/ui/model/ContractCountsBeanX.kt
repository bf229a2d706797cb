/*
 * Wraps one ContractCountsBean, adding one level of nesting, and is serializable.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

data class ContractCountsBeanX(
    var contractCounts: ContractCountsBean
) : Serializable

/*
 * Holds three mutable boolean flags in a serializable data class.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

data class ContractCountsBean(
    var throughStateCount: Boolean,
    var supplyStateCount: Boolean,
    var auditStateCount: Boolean
) : Serializable

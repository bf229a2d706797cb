/*
 * Describes one contract: contact fields, loan id, creation date, state fields, URL, address,
 * overdue day count and read and update flags.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

data class ContractBeanL(
    var name: String,
    var mobile: String,
    var loanId: String,
    var createDate: String,
    var stateCN: String,
    var applyState: String,
    var url: String,
    var address: String,
    var overDueDay: Int,
    var isRead: Boolean,
    var isUpdate: Boolean,
) : Serializable

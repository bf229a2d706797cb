/*
 * Holds fifteen mutable fields describing one record, and is Serializable so instances can be
 * passed whole.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

/**
 * Every field is a non-nullable String, including dates and agency amounts, so they stay unparsed
 * text here.
 */
data class ResultBean(
    var id: String,
    var creater: String,
    var createDate: String,
    var modifiedProps: String,
    var region: String,
    var regionName: String,
    var address: String,
    var leaseType: String,
    var agencyStamp: String,
    var agencyInfo: String,
    var agencyRent: String,
    var agencyReplenish: String,
    var agencySupply: String,
    var agencyAddress: String,
    var agencyDate: String
) : Serializable

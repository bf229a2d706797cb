/*
 * Holds one mutable Boolean flag, and is Serializable so it can be passed whole.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

data class PermissionBean(
    var isUploadLeaseContract: Boolean
) : Serializable

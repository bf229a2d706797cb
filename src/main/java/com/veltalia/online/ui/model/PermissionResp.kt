/*
 * Carries a PermissionBean as its result, extending the shared ApiResponse base.
 */
package com.veltalia.online.ui.model

data class PermissionResp(
    var result: PermissionBean
) : ApiResponse()

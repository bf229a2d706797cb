/*
 * Subclass of ApiResponse adding one nullable, mutable url that callers must null-check.
 */
package com.veltalia.online.ui.model

data class qrcodeDAO(var url:String?):ApiResponse() {

}

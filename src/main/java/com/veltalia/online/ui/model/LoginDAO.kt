/*
 * Login result extending ApiResponse that pairs a SalesmanBean with a token string.
 */
package com.veltalia.online.ui.model

data class LoginDAO(
    var salesman: SalesmanBean,
    var token: String
) : ApiResponse()

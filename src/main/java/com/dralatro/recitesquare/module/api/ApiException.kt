/*
 * Wraps a server error code and message, optionally taken from a BaseResponse.
 */
package com.dralatro.recitesquare.module.api

data class ApiException(val code: Int, val msg: String) : Exception() {
    constructor(response: BaseResponse<*>) : this(response.code, response.message)
}

package com.dralatro.recitesquare.module.api

/**
 * The server's envelope: a result code and its message.
 */
open class BaseResponse<T>(val code: Int, val message: String)

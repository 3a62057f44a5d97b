/*
 * Turns a failed request's Throwable into a message and a numeric code. For a retrofit
 * HttpException it reads the JSON error body, for an ApiException it reads its fields, and for
 * anything else it falls back to defaults; success checks whether a code counts as success.
 */
package com.dralatro.recitesquare.module.util

import com.dralatro.recitesquare.module.api.ApiException
import org.json.JSONObject
import retrofit2.HttpException

object ApiUtils {

    fun responseMsg(e: Throwable): String {
        var msg = ""
        try {
            e.printStackTrace()
            msg = if (e is HttpException) {
                // Any parse failure lands in the catch and yields that exception's own message;
                // this includes an absent body or a missing "message" key.
                JSONObject(e.response()?.errorBody()?.string()).get("message").toString()
            } else if (e is ApiException) {
                e.msg
            } else {
                e.localizedMessage
            }
        } catch (e: Exception) {
            msg = e.localizedMessage
        }
        return msg
    }

    fun responseCode(e: Throwable): Int {
        var code = 1
        try {
            e.printStackTrace()
            code = if (e is HttpException) {
                // The catch returns 1 if the body isn't JSON, lacks "code" or holds a non-Int; 1
                // is also the default for other throwable types.
                JSONObject(e.response()?.errorBody()?.string()).get("code") as Int
            } else if (e is ApiException) {
                e.code
            } else {
                1
            }
        } catch (e: Exception) {
            code = 1
        }
        return code
    }

    /**
     * Only 200 and 10000 count as success.
     */
    fun success(responseNo: Int): Boolean {
        return when(responseNo){
            200,10000 -> true
            else -> false
        }
    }

}

/*
 * Token pair from the server; both expiry fields are compared against Unix seconds.
 */
package com.dralatro.recitesquare.module.login

data class LoginInfo (
    val uid: Int,
    val ucid: Int,
    val access_token: String,
    val refresh_token: String,
    val access_expire: Long,
    val refresh_expire: Long,
)

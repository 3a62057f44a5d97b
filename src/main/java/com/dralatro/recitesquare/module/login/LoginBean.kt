/*
 * Token call reply; LoginManager accepts data only when ok equals 1.
 */
package com.dralatro.recitesquare.module.login

data class LoginBean (
    val ok: Int,
    val data: LoginInfo
)

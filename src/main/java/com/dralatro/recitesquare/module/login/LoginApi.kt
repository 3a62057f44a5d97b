/*
 * Creates the LoginServer from the Retrofit instance for AppConf.loginUrl once, on first access of
 * this object.
 */
package com.dralatro.recitesquare.module.login

import com.dralatro.recitesquare.AppConf
import com.dralatro.recitesquare.module.api.RetrofitManager

object LoginApi {

    val server: LoginServer

    init {
        server = RetrofitManager.instance
            .getRetrofit(AppConf.loginUrl)
            .create(LoginServer::class.java)
    }


}

/*
 * Holds one ReciteServer proxy, created on first access from RetrofitManager's shared instance
 * against AppConf.baseUrl.
 */
package com.dralatro.recitesquare.module.api

import com.dralatro.recitesquare.AppConf

object ReciteApi {
    val server: ReciteServer =
            RetrofitManager.instance
                    .getRetrofit(AppConf.baseUrl)
                    .create(ReciteServer::class.java)
}

/*
 * Builds a fresh map of request parameters from the current user in Personal and the app settings
 * in AppConf. The profile string is computed once per call and used both inside the signature and
 * as its own entry, so the two always match.
 */
package com.dralatro.recitesquare.module.api

import android.util.Base64
import com.dralatro.recitesquare.AppConf
import com.dralatro.recitesquare.Tools.MyFactory
import com.dralatro.recitesquare.module.data.ProfileBean
import com.dralatro.recitesquare.util.Personal
import com.dralatro.recitesquare.util.gson

object CommonQueryMap {

    fun get(): MutableMap<String, Any> {
        val profile = getProfile()
        val map = mutableMapOf<String, Any>()
        map["uid"] = Personal.accessUid
        map["platform"] = "pad"
        map["access_token"] = Personal.accessToken
        // The signature is MyFactory.toMD5 over uid, app id, the literal "pad", the app secret and
        // the encoded profile, joined with no separators.
        map["sn"] = MyFactory.toMD5("${Personal.accessUid}${AppConf.appId}pad${AppConf.appSecret}${profile}")
        map["profile"] = profile
        map["appid"] = AppConf.appId
        return map
    }

    private fun getProfile(): String {
        // When userBaseInfo is null, each text field falls back to an empty string and the grade
        // to 0.
        val profile = ProfileBean(
            "pad",
            Personal.accessUid,
            Personal.userBaseInfo?.userName ?: "",
            Personal.userBaseInfo?.realName ?: "",
            Personal.userBaseInfo?.gradeStr ?: "",
            Personal.userBaseInfo?.schoolName ?: "",
            Personal.userBaseInfo?.photoUri ?: "",
            Personal.userBaseInfo?.provStr ?: "",
            Personal.userBaseInfo?.cityStr ?: "",
            Personal.userBaseInfo?.districtStr ?: "",
            Personal.userBaseInfo?.gradeInt ?: 0
        )
        // NO_WRAP keeps the Base64 text on one line, so no line break ends up in the query value
        // or the signed string.
        return Base64.encodeToString(gson.toJson(profile).toByteArray(), Base64.NO_WRAP)
    }
}

/*
 * Keeps the current user's profile in process-wide fields and derives values from it. uid and name
 * reload the profile through updateUserInfo when their cached value is missing. avatar, token,
 * isLogged and gradeId read only what is already cached.
 */
package com.dralatro.recitesquare.util

import android.graphics.Bitmap
import com.dralatro.provider.UserDbSearch
import com.dralatro.provider.mhc.info.UserBaseInfo
import com.dralatro.recitesquare.ReciteSquareApp

object Personal {

    var accessUid: Int = 0
    var avatarBp: Bitmap? = null

    var userBaseInfo: UserBaseInfo? = null
    var accessToken: String = ""

    val uid: String
        get() = getUserId()
    val avatar: String
        get() = userBaseInfo?.photoUri ?: ""

    val name: String
        get() = getUserName()
    val token: String
        get() = userBaseInfo?.token ?: ""
    val isLogged: Boolean
        get() = (userBaseInfo?.uid ?: 0) > 0
    val gradeId: Int
        get() = userBaseInfo?.gradeInt ?: 0

    fun updateUserInfo() {
        try {
            // Cleared first so that a lookup which finds no user info, or which throws, leaves
            // userBaseInfo null instead of keeping the old profile.
            userBaseInfo = null
            UserDbSearch.getInstance(ReciteSquareApp.INSTANCE.applicationContext).apply {
                avatarBp = this.userIcon
                setShowDebugInfo(false)
                userInfo?.let {
                    userBaseInfo = it
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Reloads the user info once when no real name is cached
    private fun getUserName(): String {
        var name = userBaseInfo?.realName.orEmpty()
        if (name.isEmpty()) {
            updateUserInfo()
            name = userBaseInfo?.realName.orEmpty()
        }
        return name
    }

    // Reloads the user info once when no uid is cached
    private fun getUserId(): String {
        var uid = userBaseInfo?.uid?.toString() ?: "0"
        // While no user is loaded, every read of uid repeats the lookup: a null profile gives "0",
        // calls updateUserInfo, and returns "0" again if the lookup still finds nobody.
        if (uid == "0") {
            updateUserInfo()
            uid = userBaseInfo?.uid?.toString() ?: "0"
        }
        return uid
    }
}

/*
 * Builds and sends a usage-log event: log fills an AliLogBean with fixed module data, the time
 * elapsed since the given start, user details from Personal and a location, then hands it to
 * AliLogUtil. The start time it receives is kept, so sendModuleExitBroadcast, called afterwards,
 * reports the same start; before any log call it sends 0. The location is held in memory and in
 * the location preference.
 */
package com.dralatro.recitesquare.util

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.dralatro.provider.mhc.info.UserBaseInfo
import com.dralatro.recitesquare.util.AliLogBean.LocationBean
import com.dralatro.recitesquare.util.AliLogBean.ModuleDataBean
import java.util.Calendar

object AliYunLogManager {

    private var mStartTime: Long = 0
    private var mLocationBean = LocationBean()

    /**
     * 记录功能使用日志
     */
    fun log(context: Context, startTime: Long) {
        mStartTime = startTime
        val bean = AliLogBean()
        bean.eventTime = System.currentTimeMillis()
        bean.uuid = UUIDUtils.getUUID(context)
        bean.eventName = "module"
        val data = ModuleDataBean().apply {
            this.startTime = startTime
            duration = System.currentTimeMillis() - startTime
        }
        bean.data = dataObject(data)
        bean.user = userObject()
        bean.location = locationObject(context)
        // Events whose duration is zero or negative, such as a start time in the future, are only
        // written to Logcat and are not passed to AliLogUtil.
        if (bean.data.duration > 0) {
            Log.d("ReciteSquare", bean.toJSON().toString())
            Log.d(
                "ReciteSquare", "recordEvent recommendation " +
                        AliLogUtil.recordEvent(bean)
            )
        } else {
            Log.d("ReciteSquare", "log duration < 0")
        }
    }

    private fun dataObject(bean: ModuleDataBean): ModuleDataBean {
        bean.module = 3
        bean.stage = 4
        bean.type = "audio"
        bean.appPkg = "com.dralatro.recitesquare"
        bean.subject = 1

        return bean
    }

    /**
     * 记录位置信息
     */
    fun setLocationObject(context: Context, bean: LocationBean) {
        // Saved to the preference as well as memory, so locationObject can restore it when the
        // in-memory copy has no province.
        Preference.location(context).value = Gson().toJson(bean)
        mLocationBean = bean
    }

    private fun locationObject(context: Context): LocationBean {
        val locationSP = Preference.location(context)
        // With no cached province, the stored preference is parsed and cached. If nothing is
        // stored either, a bean is built from the user's province, city and district on each call,
        // without being cached.
        if (mLocationBean.province.isNullOrEmpty()) {
            if (locationSP.value.isNullOrEmpty()) {
                val bean = LocationBean()
                bean.province = Personal.userBaseInfo?.provStr
                bean.city = Personal.userBaseInfo?.cityStr
                bean.district = Personal.userBaseInfo?.districtStr
                return bean
            } else {
                mLocationBean = Gson().fromJson(locationSP.value, LocationBean::class.java)
            }
        }
        return mLocationBean
    }

    private fun userObject(): AliLogBean.UserBean {
        val bean = AliLogBean.UserBean()
        bean.id = Personal.uid.toLong()
        bean.age = getUserAge()
        bean.grade = (Personal.userBaseInfo?.gradeInt ?: 0).toLong()

        bean.gender = (Personal.userBaseInfo?.gender ?: 0).toLong()

        return bean
    }

    fun sendModuleExitBroadcast(context: Context, sl_record_id: Long) {
        Log.d(
            "ReciteSquare", "sendModuleExitBroadcast sl_record_id:" + sl_record_id +
                    ", exitModuleTime:" + System.currentTimeMillis()
        )
        AliLogUtil.sendModuleExitBroadcast(
            context, sl_record_id, mStartTime,
            System.currentTimeMillis()
        )
    }

    /**
     * 给定出生年月，计算月龄对应的年份
     */
    private fun getUserAge(): Long {
        val calendar = Calendar.getInstance()
        val currentYear = calendar[Calendar.YEAR]
        val currentMonth = calendar[Calendar.MONTH]
        val birthYear = Personal.userBaseInfo?.birthYear ?: 0
        val birthdayDeltaYear = currentYear - birthYear
        if (birthYear == 0 || birthdayDeltaYear == 0) {
            return 0
        }
        val birthdayDeltaMonth = currentMonth - (Personal.userBaseInfo?.birthMonth ?: 0)
        // Example: born ten years before the current year gives a delta of 10. If the zero-based
        // Calendar month minus birthMonth is zero or more, the result is 11; otherwise it is 10.
        if (birthdayDeltaMonth >= 0) {
            return (birthdayDeltaYear + 1).toLong()
        }
        return birthdayDeltaYear.toLong()
    }

}

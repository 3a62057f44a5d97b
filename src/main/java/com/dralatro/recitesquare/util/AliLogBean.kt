/*
 * Plain data holder that Gson serializes field by field. The JSON keys are the property names, and
 * the three nested beans become nested objects. Defaults are zero, empty strings or null.
 */
package com.dralatro.recitesquare.util

import com.google.gson.Gson
import org.json.JSONObject

/**
 * One usage event for the log service: what was used (data), by whom (user) and where (location).
 */
class AliLogBean {
    var eventTime: Long = 0
    var uuid: String? = null
    var eventName: String = ""
    var data = ModuleDataBean()
    var user = UserBean()
    var location = LocationBean()

    /**
     * Builds a new Gson on each call and reparses its text into org.json. Gson leaves null fields
     * such as uuid out by default.
     */
    fun toJSON() = JSONObject(Gson().toJson(this))

    class ModuleDataBean {
        var startTime: Long = 0
        var duration: Long = 0
        var module = 0
        var stage = 0
        var subject = 0
        var type = ""
        var appPkg = ""
    }

    class UserBean {
        var id: Long = 0
        var age: Long = 0
        var grade: Long = 0
        var gender: Long = 0
    }

    class LocationBean {
        var province: String? = null
        var city: String? = null
        var district: String? = null
        var street: String? = null
        var latitude = 0.0
        var longitude = 0.0
    }
}

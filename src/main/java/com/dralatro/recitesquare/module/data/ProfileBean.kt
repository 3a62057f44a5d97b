/*
 * Immutable user profile: platform, numeric uid and gender, names, grade, school, avatar and
 * province, city, district strings.
 */
package com.dralatro.recitesquare.module.data

data class ProfileBean (
    val platform: String,
    val uid: Int,
    val username: String,
    val realname: String,
    val grade: String,
    val school: String,
    val avatar: String,
    val province: String,
    val city: String,
    val district: String,
    val gender: Int,
)

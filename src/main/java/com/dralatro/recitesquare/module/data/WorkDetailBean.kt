/*
 * Holds a single work's full text, author profile, follow counts and state as read-only values,
 * with generated equality and copy.
 */
package com.dralatro.recitesquare.module.data

/**
 * Unlike Work, rating is non-null here and calculate_score is an Int, so moving a score between
 * the two needs a conversion.
 */
data class WorkDetailBean(
    val author: String,
    val avatar: String,
    val calculate_score: Int,
    val city: String,
    val content: String,
    val cover_l: String,
    val cover_s: String,
    val grade: String,
    val province: String,
    val rating: String,
    val reading: String,
    val realname: String,
    val record: String,
    val stat: String,
    val title: String,
    val words: Int,
    val follow_num: Int,
    val follower_num: Int,
    val second: Int,
    val followed: Boolean,
    val liked: Boolean,
    val has_record: Boolean
)

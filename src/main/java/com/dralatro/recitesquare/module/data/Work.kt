/*
 * Holds one work's counts, author details and resource info as read-only values, with Kotlin's
 * generated equality, hashing and copy.
 */
package com.dralatro.recitesquare.module.data

/**
 * Only rating may be null, so every other field must be supplied non-null.
 */
data class Work(
        val work_id: Int,
        val resource_id: Int,
        val uid: Int,
        val listen: Int,
        val like: Int,
        val comment: Int,
        val platform: String,
        val audio_href: String,
        val realname: String,
        val avatar: String,
        val grade: String,
        val province: String,
        val city: String,
        val resource_title: String,
        val resource_cover: String,
        val created_at: String,
        val rating: String?,
        val calculate_score: Float,
        val liked: Boolean
)

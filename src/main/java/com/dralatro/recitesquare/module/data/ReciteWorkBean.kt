package com.dralatro.recitesquare.module.data

/**
 * for response of url to get poem content
 */
data class ReciteWorkBean(
    val code: Int,
    val message: String,
    val author: String,
    val content: String,
    val cover_l: String,
    val cover_s: String,
    val reading: String,
    val hasReading: Boolean,
    val title: String,
    val words: Int,
    val second: Int
)

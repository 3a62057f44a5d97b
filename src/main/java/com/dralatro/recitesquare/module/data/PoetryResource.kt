/*
 * Immutable record of one poem: id, word and read counts, title, author, two covers, content,
 * reading and timestamps.
 */
package com.dralatro.recitesquare.module.data

data class PoetryResource(
    val id: Int,
    val words: Int,
    val read_num: Int,
    val title: String,
    val author: String,
    val cover_l: String,
    val cover_s: String,
    val content: String,
    val reading: String,
    val created_at: String,
    val updated_at: String
)

/*
 * Holds one entry of a ranking, with rating as its only nullable field.
 */
package com.dralatro.recitesquare.module.data

data class PoetryRanking(
    val work_id: Int,
    val uid: Int,
    var resource_id: Int,
    val listen: Int,
    val like: Int,
    val ranking: Int,
    val liked: Boolean,
    val rating: String?,
    val audio_href: String,
    val realname : String,
    val platform : String,
    val avatar : String
)

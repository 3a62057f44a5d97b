/*
 * Holds four read-only Int fields and one audio_href string, compared by value.
 */
package com.dralatro.recitesquare.module.data

data class MyWork(
    val work_id: Int,
    val listen: Int,
    val like: Int,
    val ranking: Int,
    val audio_href: String)

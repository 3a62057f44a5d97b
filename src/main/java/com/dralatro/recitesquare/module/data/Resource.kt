/*
 * Immutable item summary held in RecommendBean's list; val fixes category_name's reference, but
 * that ArrayList stays mutable.
 */
package com.dralatro.recitesquare.module.data

import java.util.ArrayList

data class Resource (
    val author_id: Int,
    val author_name: String,
    val category_name: ArrayList<String>,
    val cover_s: String,
    val content: String,
    val id: Int,
    val read_num: Int,
    val title: String,
    val words: Int
)

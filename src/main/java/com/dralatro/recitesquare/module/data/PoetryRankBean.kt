/*
 * Bundles a MyWork, a PoetryResource and a rankings list, which alone may be null, so readers must
 * handle null as well as empty.
 */
package com.dralatro.recitesquare.module.data

data class PoetryRankBean(
    val my_work: MyWork,
    val rankings: ArrayList<PoetryRanking>?,
    val resource: PoetryResource)

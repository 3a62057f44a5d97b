package com.dralatro.recitesquare.module.data

import java.util.ArrayList

/**
 * for response of url to get recommend
 */
data class RecommendBean(
    val data: ArrayList<Resource>
)

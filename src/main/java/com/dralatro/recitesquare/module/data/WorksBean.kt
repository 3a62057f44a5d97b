/*
 * Pairs a code and message with a nullable list of Work, so a missing list differs from an empty
 * one.
 */
package com.dralatro.recitesquare.module.data

import java.util.ArrayList

data class WorksBean(
        val code: Int,
        val message: String,
        val data: ArrayList<Work>?
)

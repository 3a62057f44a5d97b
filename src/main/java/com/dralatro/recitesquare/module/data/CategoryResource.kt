/*
 * Pairs one Author with a list of Resource; the list reference is fixed, but its contents can
 * still change.
 */
package com.dralatro.recitesquare.module.data

data class CategoryResource(val author: Author, val resources: ArrayList<Resource>)

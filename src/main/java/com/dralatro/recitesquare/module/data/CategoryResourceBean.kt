/*
 * Carries a count beside a list of CategoryResource; nothing here keeps count equal to the list
 * size.
 */
package com.dralatro.recitesquare.module.data

data class CategoryResourceBean(val count : Int,val data: ArrayList<CategoryResource>)

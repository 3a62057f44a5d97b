/*
 * Holds two Int fields beside a ProfileBean, all non-null and read-only.
 */
package com.dralatro.recitesquare.module.data

data class PersonalUser(val follow_num : Int,val follower_num : Int,val profile : ProfileBean)

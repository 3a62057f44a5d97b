/*
 * Combines a followed flag, one PersonalUser and a mutable list of Work.
 */
package com.dralatro.recitesquare.module.data

data class PersonalInfoBean(val followed : Boolean,val user : PersonalUser,val works : ArrayList<Work>)

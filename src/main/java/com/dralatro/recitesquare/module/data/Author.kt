/*
 * Holds two read-only strings, description and name, compared by value.
 */
package com.dralatro.recitesquare.module.data

data class Author(val description: String, val name: String)

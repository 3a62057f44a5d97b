/*
 * Callback through which a dialog reports an action string under a tag.
 */
package com.dralatro.recitesquare.module.util

interface DialogActionListener {

    fun onAction(tag: String, action: String)

}

/*
 * Callback through which a fragment reports a tagged action with optional extras.
 */
package com.dralatro.recitesquare.util

import android.os.Bundle

interface OnFragmentInteractionListener {
    fun onFragmentInteraction(tag: String, action: String, bundle: Bundle? = null)
}

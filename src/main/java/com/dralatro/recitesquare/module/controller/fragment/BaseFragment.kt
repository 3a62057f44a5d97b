/*
 * Tracks whether the fragment is actually shown to the user by combining resume and pause, hidden
 * changes and the user-visible hint, and turns those changes into onVisible and onHidden calls
 * that subclasses override. Each lifecycle callback also publishes its event on lifecycleSubject,
 * so subclasses can end their streams at a chosen stage. onAttach requires the host context to
 * implement OnFragmentInteractionListener and throws otherwise.
 */
package com.dralatro.recitesquare.module.controller.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.dralatro.recitesquare.module.util.Lifecycle
import com.dralatro.recitesquare.util.OnFragmentInteractionListener

import io.reactivex.subjects.PublishSubject

open class BaseFragment : Fragment() {

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    val mHandler = Handler(Looper.getMainLooper())

    protected var isFragmentVisible = false
    protected var isPaused = false
    protected var mViewCreated = false
    /**
     * Set in onCreateView and cleared in onDestroyView; while it is false, setUserVisibleHint only
     * stores the hint.
     */
    protected var mIsViewCreated = false

    open var mListener: OnFragmentInteractionListener? = null
    /**
     * A PublishSubject does not replay, so a stream bound to it only sees events emitted after it
     * subscribes.
     */
    protected val lifecycleSubject: PublishSubject<Lifecycle.Event> = PublishSubject.create()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mIsViewCreated = true
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mViewCreated = true
    }

    val TAG: String
        get() = javaClass.simpleName

    override fun onResume() {
        super.onResume()
        lifecycleSubject.onNext(Lifecycle.Event.ON_RESUME)
        isPaused = false

        // All three must hold: attached, not hidden, and not marked invisible by the hint.
        if (isAdded && !isHidden && userVisibleHint) {
            onVisible()
            isFragmentVisible = true
        }
    }

    override fun onPause() {
        lifecycleSubject.onNext(Lifecycle.Event.ON_PAUSE)
        // Checked before super.onPause, while isVisible can still be true.
        if (isVisible && userVisibleHint) {
            onHidden()
            isFragmentVisible = false
        }
        super.onPause()
        isPaused = true
    }

    override fun onStop() {
        super.onStop()
        lifecycleSubject.onNext(Lifecycle.Event.ON_STOP)
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(Lifecycle.Event.ON_START)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleSubject.onNext(Lifecycle.Event.ON_DESTROY)
    }

    override fun onDestroyView() {
        // Cleared before super so that hint changes arriving after the view is gone are ignored.
        mIsViewCreated = false
        mViewCreated = false
        lifecycleSubject.onNext(Lifecycle.Event.ON_DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Ignores hints that arrive before the view exists; onResume applies the stored hint
        // later.
        if (!mIsViewCreated) {
            return
        }
        if (userVisibleHint) {
            // Only a flip of the hint fires a callback, so repeated identical hints do nothing.
            if (!isFragmentVisible) {
                onVisible()
                isFragmentVisible = true
            }
        } else {
            if (isFragmentVisible) {
                onHidden()
                isFragmentVisible = false
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Unlike setUserVisibleHint, this fires the callback on every change without checking
        // isFragmentVisible or the hint.
        isFragmentVisible = if (!hidden) {
            onVisible()
            true
        } else {
            onHidden()
            false
        }
    }

    /**
     * Empty hooks by default.
     */
    open fun onVisible() {

    }

    open fun onHidden() {

    }

    /**
     * No-op here; subclasses override it to reload after a token refresh.
     */
    open fun onLoginTokenRefresh() {
    }

}

package com.dralatro.recitesquare.module.util

import io.reactivex.Observable

/**
 * Lets a request end itself with takeUntil when a lifecycle event is emitted.
 */
object Lifecycle {

    enum class Event { ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY_VIEW, ON_DESTROY }

    /**
     * Emits once, the first time the subject emits the given event.
     */
    fun bindLifeCycle(subject: Observable<Event>, event: Event): Observable<Event> =
        subject.filter { it == event }.take(1)

    /**
     * On the JVM this extension has the same signature as the two-argument function, so it needs
     * another name. Java calls it as bindTo.
     */
    @JvmName("bindTo")
    fun Observable<Event>.bindLifeCycle(event: Event): Observable<Event> = bindLifeCycle(this, event)
}

package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

/**
 * Stand-in for the analytics service, which is not rebuilt here: it sends nothing and keeps each
 * event it is given, in order, so that a caller can read them back.
 */
class FirebaseAnalytics private constructor() {
    val events = mutableListOf<Pair<String, Bundle?>>()

    fun logEvent(name: String, params: Bundle?) {
        synchronized(events) { events.add(name to params) }
    }

    companion object {
        private val instance = FirebaseAnalytics()

        /**
         * The context is ignored, unlike Firebase, which initialises from it.
         */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}

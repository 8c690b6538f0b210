// Stand-in for Firebase Analytics, which is not served here: it only writes each event to the
// Android log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        val values = params?.run { keySet().joinToString { "$it=${get(it)}" } }
        Log.i("FirebaseAnalytics", "$name ${values.orEmpty()}")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}

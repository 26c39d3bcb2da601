// Stands in for the view-binding class that Android's Gradle plugin generates from
// res/layout/activity_main.xml; the Maven build has no such plugin, so it is written by hand.
package com.valrerix.appnew.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import com.valrerix.appnew.R

/**
 * The cast in inflate requires the root element of activity_main to be a WebView; any other root
 * type fails there with a ClassCastException.
 */
class ActivityMainBinding private constructor(val root: WebView) {

    /**
     * This is the same object as root, not a child found by id.
     */
    val webview: WebView = root

    companion object {
        /**
         * Inflates with no parent, so root layout params from the XML are not applied.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as WebView)
    }
}

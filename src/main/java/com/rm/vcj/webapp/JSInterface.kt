package com.rm.vcj.webapp

import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * Implementors expose a WebView, a name string and the hosting AppCompatActivity.
 */
interface JSInterface {
    val mWebView: WebView
    val interfaceName: String
    val activity: AppCompatActivity
}

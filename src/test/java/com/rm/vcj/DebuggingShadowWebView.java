/*
 * Robolectric shadow for WebView: the static debugging switch writes its value into
 * Page.debugging, so tests can check what the app chose.
 */
package com.rm.vcj;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps in Page.debugging what the app sets WebView remote debugging to. */
@Implements(WebView.class)
public class DebuggingShadowWebView extends ShadowWebView {
    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        Page.INSTANCE.setDebugging(enabled);
    }
}

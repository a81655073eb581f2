/*
 * Replaces the WebView's built-in JavaScript dialogs with JsDialogHelper dialogs, passing type 1,
 * 2 or 3 for alert, confirm or prompt.
 */
package com.rm.vcj.ui;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

public class WebChromeClient extends android.webkit.WebChromeClient {
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new JsDialogHelper(result, 1, null, message, url)
                .showDialog(view.getContext());
        // Returning true claims the dialog, so the helper must confirm or cancel result or the
        // page stays blocked.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new JsDialogHelper(result, 2, null, message, url)
                .showDialog(view.getContext());
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                              JsPromptResult result) {
        // Only prompts carry a default value.
        new JsDialogHelper(result, 3, defaultValue, message, url)
                .showDialog(view.getContext());
        return true;
    }
}

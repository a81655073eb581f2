/*
 * Turns one JavaScript dialog request from a WebView page into an AppCompat dialog. The
 * constructor holds the request, and showDialog picks the title from the page URL and the body
 * from the type. It then ties each button and the cancel listener to the held JsResult.
 */
package com.rm.vcj.ui;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rm.vcj.R;

/**
 * Shows the page's alert (1), confirm (2) or prompt (3) as an AppCompat dialog. Every way out of
 * the dialog completes the JsResult: OK confirms (a prompt with the entered text), Cancel, Back or
 * a touch outside cancels.
 */
public class JsDialogHelper {
    /**
     * Settled by whichever button or cancel path the user takes; for type 3 it must be a
     * JsPromptResult, or the cast in the OK handler fails.
     */
    private final JsResult result;
    /**
     * 1 is alert, 2 confirm and 3 prompt; any other value is shown like a confirm, with OK and
     * Cancel.
     */
    private final int type;
    private final String defaultValue;
    private final String message;
    private final String url;

    public JsDialogHelper(JsResult result, int type, String defaultValue, String message, String url) {
        this.result = result;
        this.type = type;
        this.defaultValue = defaultValue;
        this.message = message;
        this.url = url;
    }

    public void showDialog(Context context) {
        // The title names the page's origin; a page without a host, such as a local file, gets the
        // default title.
        String host = url == null ? null : Uri.parse(url).getHost();
        String title = (host == null || host.isEmpty())
                ? context.getString(R.string.js_dialog_title_default)
                : context.getString(R.string.js_dialog_title, host);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setOnCancelListener(dialog -> result.cancel());
        // A prompt needs an input field, so its body comes from the js_prompt layout instead of
        // setMessage.
        if (type == 3) {
            View view = LayoutInflater.from(context).inflate(R.layout.js_prompt, null);
            ((TextView) view.findViewById(R.id.js_prompt_message)).setText(message);
            EditText edit = view.findViewById(R.id.js_prompt_value);
            edit.setText(defaultValue);
            builder.setView(view).setPositiveButton(android.R.string.ok,
                    (dialog, which) -> ((JsPromptResult) result).confirm(edit.getText().toString()));
        } else {
            builder.setMessage(message).setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm());
        }
        // An alert has only OK, while confirm and prompt add a Cancel that cancels the result just
        // as Back does.
        if (type != 1) {
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel());
        }
        builder.show();
    }
}

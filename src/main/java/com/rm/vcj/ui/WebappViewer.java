/*
 * Hosts a bundled web app in a WebView and relays device events from native code into its
 * JavaScript. onCreateView builds the WebView, exposes a JavaScriptInterface, loads the page and
 * registers the interface and this fragment with the application. Device methods quote their
 * arguments into a script posted to the WebView. onDestroyView only records the application;
 * destoryWebview later tears the WebView down and clears both registrations.
 */
package com.rm.vcj.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.rm.vcj.BuildConfig;
import com.rm.vcj.JavaScriptInterface;
import com.rm.vcj.VCAApplication;
import com.rm.vcj.VCABLEInterface;
import com.rm.vcj.utils.Logger;

import org.json.JSONObject;

public class WebappViewer extends Fragment implements VCABLEInterface{

    protected WebView mWebView = null;
    /**
     * Set only in onDestroyView; until then destoryWebview skips both the teardown and the
     * deregistration.
     */
    private VCAApplication app = null;
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mWebView = new WebView(inflater.getContext());
        // Remote debugging applies to every WebView in the process, so only debug builds have it.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        mWebView.setWebChromeClient(new WebChromeClient());
        WebSettings settings = mWebView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The page reaches this object as AndroidNativeInterface; adding it before loadUrl makes
        // it exist when the page's scripts first run.
        JavaScriptInterface jsi = new JavaScriptInterface(mWebView, (AppCompatActivity) getActivity());
        mWebView.addJavascriptInterface(jsi, "AndroidNativeInterface");
        mWebView.loadUrl("file:///android_asset/webapp/index.html");
        ((VCAApplication) this.getActivity().getApplication()).setJsI(jsi);
        ((VCAApplication) this.getActivity().getApplication()).setWebappInterface(this);

        return mWebView;
    }

    @Override
  public void onDestroyView (){
    Logger.INSTANCE.debug("onDestroyView");
        // Only captures the application; the WebView stays alive until destoryWebview runs.
        app = ((VCAApplication) this.getActivity().getApplication());
        super.onDestroyView();
    }

    @Override
    public void destoryWebview(){
        Logger.INSTANCE.debug("destroyWebview");
        if (mWebView != null && app != null){
            try{
                // Blanking the page stops its scripts before the view is paused and destroyed;
                // pauseTimers affects every WebView in the process.
                mWebView.loadUrl("about:blank");
                mWebView.onPause();
                mWebView.removeAllViews();
                mWebView.pauseTimers();
                mWebView.destroy();
                mWebView = null;
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        // Runs even if the teardown threw, so the application stops holding the interface and this
        // fragment.
        if (app != null) {
          app.setJsI(null);
          app.setWebappInterface(null);
          app = null;
        }
        
    }

    // Quotes a value as a JavaScript string literal so it cannot break out of the script
    private static String jsString(String value) {
        // String.valueOf turns null into the text null before quoting; a name a"b becomes the
        // literal "a\"b".
        return JSONObject.quote(String.valueOf(value));
    }

    @Override
    public void deviceAdded(String name, String mac, int class_code){
        Logger.INSTANCE.debug("deviceAdded");
        // The int is appended unquoted: name X, mac 01, code 3 give
        // webapp.BLEInterface.deviceAdded("X", "01", 3);
        String script = "webapp.BLEInterface.deviceAdded(" + jsString(name) + ", " + jsString(mac) + ", " + class_code + ");";
        // evaluateJavascript must run on the WebView's thread, so the call is posted rather than
        // made from the reporting thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                Logger.INSTANCE.debug(script);
                mWebView.evaluateJavascript(script, null);
            }
        });
    }

    @Override
    public void deviceRemoved(String name, String mac){
        Logger.INSTANCE.debug("deviceRemoved");
        String script = "webapp.BLEInterface.deviceRemoved(" + jsString(name) + ", " + jsString(mac) + ");";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                Logger.INSTANCE.debug(script);
                mWebView.evaluateJavascript(script, null);
            }
        });
    }

    @Override
    public void deviceUpdated(String name, String mac, int class_code){
        Logger.INSTANCE.debug("deviceUpdated");
        String script = "webapp.BLEInterface.deviceUpdated(" + jsString(name) + ", " + jsString(mac) + ", " + class_code + ");";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                Logger.INSTANCE.debug(script);
                mWebView.evaluateJavascript(script, null);
            }
        });
    }

    @Override
    public void bleNotSupported(){
        Logger.INSTANCE.debug("bleNotSupported");
        // With no arguments, the fixed script is built inside the posted task.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String script = "webapp.BLEInterface.bleNotSupported();";
                Logger.INSTANCE.debug(script);
                mWebView.evaluateJavascript(script, null);
            }
        });
    }
}

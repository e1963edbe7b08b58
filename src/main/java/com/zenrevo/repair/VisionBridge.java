/*
 * Exposes image recognition to page JavaScript under the name ZenrevoVision. install keeps the
 * newest bridge in a static field so result can route activity results to the ImageRecognition
 * owned by the same activity. The JavaScript-facing methods hand their work to the UI thread.
 */
package com.zenrevo.repair;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public final class VisionBridge {
    private static VisionBridge current;
    private final Activity activity;
    private final WebView web;
    private final ImageRecognition vision;

    private VisionBridge(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        vision = new ImageRecognition(activity);
    }

    public static void install(Activity activity, WebView web) {
        current = new VisionBridge(activity, web);
        web.addJavascriptInterface(current, "ZenrevoVision");
    }

    public static void result(Activity activity, int request, int result, Intent data) {
        // Results are dropped before install and whenever they come from an activity other than
        // the one last installed.
        if (current != null && current.activity == activity) current.vision.result(request, result, data);
    }

    @JavascriptInterface
    public boolean enabled() {
        // Recognition counts as enabled until a false value is stored.
        return activity.getSharedPreferences("personal-image-recognition", Activity.MODE_PRIVATE).getBoolean("enabled", true);
    }

    @JavascriptInterface
    public void settings() {
        activity.runOnUiThread(vision::settings);
    }

    @JavascriptInterface
    public void choose(String source, String callback) {
        // Both strings are JSON-quoted, so any callback id or recognized value becomes a valid
        // JavaScript string literal in the call.
        activity.runOnUiThread(() -> vision.choose(source, value -> web.evaluateJavascript(
                "window.__zenrevoVisionApply(" + JSONObject.quote(callback) + "," + JSONObject.quote(value) + ")", null)));
    }
}

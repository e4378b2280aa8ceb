// Stand-in for js-evaluator-for-android's JsEvaluator (com.evgenii:jsevaluator, not on Maven Central).
// The library runs the script in a hidden WebView; this runs it with Mozilla Rhino (interpreted, ES6
// language level) and hands the value of its last statement, as a string, to the callback on the main
// thread, or the error message to onError.
package com.evgenii.jsevaluator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evgenii.jsevaluator.interfaces.JsCallback;

import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JsEvaluator {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    public JsEvaluator(Context context) {
        this.context = context;
    }

    /**
     * Runs the script on the calling thread and blocks until Rhino finishes, unlike the library,
     * whose WebView evaluates it asynchronously; only the callback is posted.
     */
    public void evaluate(String js, JsCallback callback) {
        String result;
        String error = null;
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            Scriptable scope = cx.initStandardObjects();
            Object value = cx.evaluateString(scope, js, "script", 1, null);
            result = value == null || value instanceof Undefined ? "null"
                    : org.mozilla.javascript.Context.toString(value);
        } catch (RhinoException e) {
            result = null;
            error = e.getMessage();
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        if (callback == null) return;
        String value = result, message = error;
        main.post(() -> {
            if (message != null) callback.onError(message);
            else callback.onResult(value);
        });
    }
}

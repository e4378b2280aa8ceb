// Stand-in for js-evaluator-for-android's JsCallback (com.evgenii:jsevaluator, not on Maven Central):
// told the script's result as a string, or why it failed.
package com.evgenii.jsevaluator.interfaces;

public interface JsCallback {
    void onResult(String value);

    void onError(String errorMessage);
}

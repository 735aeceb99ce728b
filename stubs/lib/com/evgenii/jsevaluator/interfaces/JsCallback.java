/*
 * Stand-in for the JS evaluator library's callback interface (no registry serves that library).
 * Written from the app's callers; see README.md.
 */
package com.evgenii.jsevaluator.interfaces;

public interface JsCallback {
    void onResult(String value);

    void onError(String errorMessage);
}

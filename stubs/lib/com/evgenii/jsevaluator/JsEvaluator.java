/*
 * Stand-in for the JS evaluator library (no registry serves it), written from the app's callers:
 * evaluates a script with Rhino and hands the value of its last expression, as a string, to
 * onResult, or the script error to onError. The callback runs on the main thread; a caller on
 * another thread waits until it has run, as BluetoothProcessor reads the result right after.
 * See README.md.
 */
package com.evgenii.jsevaluator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evgenii.jsevaluator.interfaces.JsCallback;

import java.util.concurrent.CountDownLatch;

public class JsEvaluator {

    public JsEvaluator(Context context) {
    }

    public void evaluate(String script, final JsCallback callback) {
        String value = null;
        String error = null;
        org.mozilla.javascript.Context rhino = org.mozilla.javascript.Context.enter();
        try {
            rhino.setOptimizationLevel(-1);
            Object result = rhino.evaluateString(rhino.initStandardObjects(), script, "script", 1, null);
            value = org.mozilla.javascript.Context.toString(result);
        } catch (RuntimeException e) {
            error = e.getMessage();
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        final String finalValue = value;
        final String finalError = error;
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                if (finalError == null) {
                    callback.onResult(finalValue);
                } else {
                    callback.onError(finalError);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    deliver.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

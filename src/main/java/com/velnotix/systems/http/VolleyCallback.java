/*
 * Receives the outcome of one XtreamAPI request: the body text on success, or the Volley error
 * object on failure.
 */
package com.velnotix.systems.http;

public interface VolleyCallback {
    void onSuccess(String result);

    void onError(Object result);
}

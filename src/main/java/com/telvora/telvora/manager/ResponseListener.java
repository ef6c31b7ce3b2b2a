/*
 * Callback carrying a reply code with a typed result, or a failure.
 */
package com.telvora.telvora.manager;

import com.android.volley.VolleyError;

public interface ResponseListener<T> {
    void onSuccess(int code, T t);
    void onError(VolleyError error);
}

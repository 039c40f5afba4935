/*
 * Single-method callback that delivers an asynchronous routing or join result of type T.
 */
package org.syrorio.doip.cluster.callback;

public interface RouteResultCallback<T> {
    void onResult(T result);
}

package com.ralderia.security.rms.template;

/** Told the result of a load, save or removal that ran in the background. */
public interface LoadCallback<T> {
    void onResult(T result);
}

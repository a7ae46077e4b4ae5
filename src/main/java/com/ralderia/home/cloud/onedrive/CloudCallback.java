package com.ralderia.home.cloud.onedrive;

/** The result of an asynchronous OneDrive request. */
public interface CloudCallback<T> {
    void onSuccess(T result);

    void onFailure(Throwable error);
}

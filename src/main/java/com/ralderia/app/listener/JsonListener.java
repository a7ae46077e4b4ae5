package com.ralderia.app.listener;

import com.ralderia.app.common.OnResultListener;

import java.util.ArrayList;

import org.json.JSONObject;

public interface JsonListener {
    void onJsonCreated(JSONObject json);

    void onJsonUpdated(JSONObject json);

    void onJsonSaved(JSONObject json);

    void onResultRequested(String first, String second, ArrayList<String> ids, OnResultListener listener);

    void onJsonReset();
}

package com.ralderia.app.plat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment told of its activity by name: onAttachActivity when it is attached, onCreateFragment
 * when it is created, onCreateContentView for its view, onDetachActivity when it leaves.
 */
public class BaseFragment extends Fragment {
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachActivity((Activity) context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateFragment(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateContentView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDetach() {
        onDetachActivity();
        super.onDetach();
    }

    public void onAttachActivity(Activity activity) {
    }

    protected void onCreateFragment(Bundle savedInstanceState) {
    }

    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onDetachActivity() {
    }
}

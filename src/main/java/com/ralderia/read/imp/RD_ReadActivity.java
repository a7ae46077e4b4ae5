package com.ralderia.read.imp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.ralderia.app.AppContext;

/**
 * The reading screen. It shows the reader's screen and hands its lifecycle, keys, menu and results
 * to the app's ReaderController. It opens the file of extra "filePath" or of a VIEW intent's file Uri.
 */
public class RD_ReadActivity extends android.support.v4.app.FragmentActivity {
    private ReaderController reader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reader = (ReaderController) AppContext.getInstance().getReaderManager();
        View content = reader.getReaderView().getContentView();
        if (content.getParent() != null) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        setContentView(content);
        reader.onCreate(this, savedInstanceState);
        openFile(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openFile(intent);
    }

    private void openFile(Intent intent) {
        String path = intent.getStringExtra("filePath");
        Uri data = intent.getData();
        if (path == null && Intent.ACTION_VIEW.equals(intent.getAction()) && data != null && "file".equals(data.getScheme())) {
            path = data.getPath();
        }
        if (path != null) {
            reader.openDocument(path);
        }
    }

    /** True when the opener asked that Back leaves this screen as it is, without closing the document. */
    public boolean getIsOuterOpen() {
        return getIntent().getBooleanExtra("isOuterOpen", false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        reader.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        reader.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reader.onResume(this);
    }

    @Override
    protected void onPause() {
        reader.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        reader.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        reader.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reader.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reader.onConfigurationChanged(this, newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return reader.onKeyDown(this, keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return reader.onKeyUp(this, keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return reader.onPrepareOptionsMenu(this, menu);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        AppContext.getInstance().getEventManager().markInteraction();
        reader.lifecycleListener.onUserInteraction(this);
    }
}

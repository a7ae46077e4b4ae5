package com.ralderia.annot.multimedia;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/** Plays the media file of extra "Path" (a video, or a sound) full screen, with media controls. */
public class PlayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView video = new VideoView(this);
        setContentView(video);
        video.setMediaController(new MediaController(this));
        String path = getIntent().getStringExtra("Path");
        if (path != null) {
            video.setVideoURI(Uri.parse(path.startsWith("/") ? "file://" + path : path));
            video.start();
        }
    }
}

/*
 * Android bound service that wraps one MediaPlayer for audio playback. Clients bind, get the
 * service via LocalBinder.getService, then load and prepare a file, start it by calling load with
 * an empty path, pause, seek, or query position, duration and state. The player is created in
 * onCreate and released in onDestroy, and reset rebuilds it if it is null. savedVolume links
 * onCreate and mute so the music-stream level can be restored.
 */
package com.ralderia.annot.multimedia;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.CommonUtil;

public class MM_AudioPlayService extends Service {
    private MediaPlayer player;
    private int savedVolume;

    @Override
    public void onCreate() {
        this.player = new MediaPlayer();
        // Captures the music-stream volume at creation, so unmuting without an earlier mute
        // restores this level.
        this.savedVolume = ((AudioManager) getSystemService("audio")).getStreamVolume(AudioManager.STREAM_MUSIC);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stops only while playing, then releases the native player and nulls the field, which
        // lets reset build a fresh one.
        try {
            if (this.player.isPlaying()) {
                this.player.stop();
            }
            this.player.release();
            this.player = null;
        } catch (Exception e) {
            AppLogger.debug("rowan", "828-Exception onDestroy");
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    // An empty path resumes the current source; otherwise the given file is loaded and prepared.
    public void load(String path) throws Exception {
        if (CommonUtil.isEmpty(path)) {
            this.player.start();
        } else {
            // MediaPlayer accepts a data source only in its idle state, so a player that already
            // holds a file must go through reset before loading another.
            this.player.setDataSource(path);
            this.player.prepare();
        }
    }

    public void pause() {
        this.player.pause();
    }

    /**
     * Rebuilds the player if onDestroy nulled it; otherwise it pauses and returns the player to
     * idle, ready for a new data source.
     */
    public void reset() {
        MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer == null) {
            this.player = new MediaPlayer();
            return;
        }
        mediaPlayer.pause();
        this.player.reset();
    }

    public void seek(int position) {
        this.player.seekTo(position);
    }

    public int getPosition() {
        return this.player.getCurrentPosition();
    }

    public int getDuration() {
        return this.player.getDuration();
    }

    public boolean isPlaying() {
        return this.player.isPlaying();
    }

    public void mute(boolean enable) {
        MediaPlayer mediaPlayer = this.player;
        // Returns without changes unless audio is playing, so mute requests made while paused are
        // ignored.
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            return;
        }
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        if (enable) {
            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Only a non-zero volume is saved, so muting twice keeps the earlier level instead of
            // storing 0. For example, at volume 7 savedVolume becomes 7 and the stream drops to 0;
            // unmuting sets it back to 7.
            if (streamVolume > 0) {
                this.savedVolume = streamVolume;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
        } else {
            // Restores the saved level with no flags, so no volume UI is shown.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.savedVolume, 0);
        }
        AppLogger.debug("rowan", String.format("Mute - %b,        %d", enable, this.savedVolume));
    }

    /**
     * Returned from onBind, so clients in the same process get the service instance directly.
     */
    public class LocalBinder extends Binder {
        public LocalBinder() {
        }

        public MM_AudioPlayService getService() {
            return MM_AudioPlayService.this;
        }
    }
}

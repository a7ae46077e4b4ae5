package com.ralderia.annot.multimedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/** Pauses the audio being played when a phone call rings or is taken. */
public class MM_PhoneStateBroadCastReceiver extends BroadcastReceiver {
    private MM_AudioPlayService audioService;

    public void setAudioService(MM_AudioPlayService audioService) {
        this.audioService = audioService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (audioService != null && (TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))) {
            audioService.pause();
        }
    }
}

package com.gallavio.android.source.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.util.Log;

/**
 * Receives the headset broadcasts for the background music player: the music is paused when the
 * audio is about to come out of the speaker (the headset was unplugged), and the headset state is
 * kept so the player can tell if it changed during a call.
 * It is registered by the BackgroundMusicPlayerService, which is the context of the broadcasts.
 */
public class MediaAudioBecomeNoisyIntentReceiver extends BroadcastReceiver {

    private static final String TAG_LOG = MediaAudioBecomeNoisyIntentReceiver.class.getSimpleName();

    /**
     * Status of the player while it is playing.
     */
    private static final int STATUS_PLAYING = 2;

    private boolean headsetConnected = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // state is 1 when the headset is plugged, 0 when it is unplugged
            headsetConnected = intent.getIntExtra("state", 0) == 1;
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Headset connected: " + headsetConnected);
            }
        } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            headsetConnected = false;
            if (context instanceof BackgroundMusicPlayerService) {
                BackgroundMusicPlayerService service = (BackgroundMusicPlayerService) context;
                if (service.getStatus() == STATUS_PLAYING) {
                    Log.info(TAG_LOG, "Audio becoming noisy, pausing the music");
                    service.pauseMusic();
                }
            }
        }
    }

    public boolean isHeadsetConnected() {
        return headsetConnected;
    }
}

package com.gallavio.android.source.media.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gallavio.android.controller.AndroidItemPlayer;
import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.Screen;

/**
 * The player of the music source: it plays through {@link BackgroundMusicPlayerService} (audio
 * focus, the notification), started and bound on the first play. Once the service has its
 * embedded player, that player holds the status and the position in the track; the playback is
 * the one given here, handed to the service on each play.
 */
public class BackgroundMusicItemPlayer extends AndroidItemPlayer implements ServiceConnection {

    private volatile BackgroundMusicPlayerService service;

    public BackgroundMusicItemPlayer(Controller controller, RefreshablePlugin refreshablePlugin) {
        super(controller, refreshablePlugin, -2);
    }

    @Override
    public boolean play(Screen screen) {
        BackgroundMusicPlayerService s = service;
        if (s == null) {
            // The play goes on when the service is connected, unless a pause came first
            prepareToPlay();
            Context context = controller.getConfiguration().getAppContext();
            Intent intent = new Intent(context, BackgroundMusicPlayerService.class);
            context.startService(intent);
            return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
        s.prepareToPlayMusic(controller, refreshablePlugin, getPlayback());
        return s.playMusic();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        boolean requested = isPlayRequested();
        service = ((BackgroundMusicPlayerService.LocalBinder) binder).getBackgroundMusicPlayerService();
        if (requested) {
            play(getAttachedScreen());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    private ItemPlayer embedded() {
        BackgroundMusicPlayerService s = service;
        return s != null ? s.getEmbeddedPlayer() : null;
    }

    @Override
    public int getStatus() {
        ItemPlayer e = embedded();
        return e != null ? e.getStatus() : super.getStatus();
    }

    @Override
    public boolean isPlayRequested() {
        ItemPlayer e = embedded();
        return e != null ? e.isPlayRequested() : super.isPlayRequested();
    }

    @Override
    public boolean pause() {
        BackgroundMusicPlayerService s = service;
        return s != null ? s.pauseMusic() : super.pause();
    }

    @Override
    public int getCurrentTrackPositionMilliseconds() {
        ItemPlayer e = embedded();
        return e != null ? e.getCurrentTrackPositionMilliseconds() : super.getCurrentTrackPositionMilliseconds();
    }

    @Override
    public int getCurrentTrackDuration() {
        ItemPlayer e = embedded();
        return e != null ? e.getCurrentTrackDuration() : super.getCurrentTrackDuration();
    }

    @Override
    public void seekTo(int millis) {
        ItemPlayer e = embedded();
        if (e != null) {
            e.seekTo(millis);
        } else {
            super.seekTo(millis);
        }
    }
}

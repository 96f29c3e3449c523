/*
 * Bound service that owns the shared Player while it lives: onCreate obtains the singleton and
 * registers as a listener, clients reach that instance through ServiceBinder.getPlayer, and
 * onDestroy unregisters and releases it.
 */
package com.bradedex.xz_cidao.module.player;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class PlayerService extends Service implements Player.PlaybackListener {

    private final Binder binder = new ServiceBinder();

    private Player player;

    public class ServiceBinder extends Binder {
        /**
         * Returns null once onDestroy has run.
         */
        public Player getPlayer() {
            return player;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = Player.getInstance(this);
        player.addListener(this);
    }

    @Override
    public void onDestroy() {
        player.removeListener(this);
        // release frees the MediaPlayer and clears Player's singleton, so a later getInstance
        // builds a new player.
        player.release();
        player = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onPlayingChanged(boolean playing) {
    }

    @Override
    public void onWordChanged(int position, String newWord) {

    }

    @Override
    public void onPlayModeChanged(Player.PlayMode playMode) {

    }

    @Override
    public void onPlayStateChanged(int state) {

    }

    @Override
    public void onGroupStrategyChanged(Player.GroupStrategy groupStrategy) {

    }
}

/*
 * Quick Settings tile that starts or stops the service through serviceAll, tagged with source
 * "tile1". It keeps a flag "state_enabled" in the PrefsStore "tile1" in step with the tile's shown
 * state. onStartListening rebuilds the shown state from that flag and whether the service is
 * running, and onClick flips it and sends the matching request.
 */
package com.seldetra.serversultimate.tiles;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.serviceAll;

@SuppressLint("NewApi")
public final class serviceTile1 extends TileService {

    /**
     * Created lazily in onClick or fresh in onStartListening; setTileState needs it to be
     * non-null.
     */
    PrefsStore prefs = null;

    @Override
    public void onClick() {
        super.onClick();

        if (prefs==null)
            prefs = new PrefsStore(this, "tile1");
        Intent intent = new Intent(this, serviceAll.class);
        intent.putExtra("type", "tile");
        intent.putExtra("source", "tile1");
        intent.putExtra("what", "startstop");


        // The tile counts as on only when the flag is set and the service is running. For example,
        // a set flag with a stopped service sends a start request.
        if (prefs.getBoolean("state_enabled", false) && NetworkUtils.isServiceRunning(this)) {
            //stop
            intent.putExtra("what_sub", "stop");
            // The tile shows the new state before the service has acted on the request.
            setTileState(false);
        } else {
            //start
            setTileState(true);
            intent.putExtra("what_sub", "start");
        }
        startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();

        prefs = new PrefsStore(this, "tile1");
        if (prefs.getBoolean("state_enabled", false) && NetworkUtils.isServiceRunning(this))
            setTileState(true);
        else
            setTileState(false);
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
    }


    /**
     * The flag is written first, so it changes even if the tile cannot be updated. Any exception
     * or error from getting or updating the tile is ignored.
     */
    private void setTileState(boolean newState) {
        prefs.putBoolean("state_enabled", newState);

        try {
            Tile tile = getQsTile();
            tile.setState(newState ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        } catch (Exception | Error e) {
        }
    }
}

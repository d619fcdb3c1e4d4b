// Stands in for Toro's ToroExo (im.ene.toro.exoplayer): the default Config and a pool of ExoPlayers that
// helpers take and give back; cleanUp releases the pooled ones.
package im.ene.toro.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayList;
import java.util.List;

public final class ToroExo {

    private static ToroExo toroExo;

    private final Context context;
    private final List<SimpleExoPlayer> pool = new ArrayList<>();
    private final Config defaultConfig = new Config.Builder().build();

    private ToroExo(Context context) {
        this.context = context;
    }

    public static ToroExo with(Context context) {
        // Toro creates its instance once per process, but this stub starts a new, empty pool
        // whenever the application context differs.
        if (toroExo == null || toroExo.context != context.getApplicationContext()) {
            toroExo = new ToroExo(context.getApplicationContext());
        }
        return toroExo;
    }

    public Config getDefaultConfig() {
        return defaultConfig;
    }

    SimpleExoPlayer requestPlayer() {
        if (pool.isEmpty()) {
            return new SimpleExoPlayer.Builder(context).build();
        }
        return pool.remove(pool.size() - 1);
    }

    void releasePlayer(SimpleExoPlayer player) {
        player.stop();
        player.clearMediaItems();
        pool.add(player);
    }

    public void cleanUp() {
        for (SimpleExoPlayer player : pool) {
            player.release();
        }
        pool.clear();
    }
}

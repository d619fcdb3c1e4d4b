// Stands in for Toro's MediaSourceBuilder (im.ene.toro.exoplayer): whether a player's media loops.
package im.ene.toro.exoplayer;

public final class MediaSourceBuilder {

    public static final MediaSourceBuilder DEFAULT = new MediaSourceBuilder(false);
    public static final MediaSourceBuilder LOOPING = new MediaSourceBuilder(true);

    final boolean looping;

    private MediaSourceBuilder(boolean looping) {
        this.looping = looping;
    }
}

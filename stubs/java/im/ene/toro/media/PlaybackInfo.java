// Stands in for Toro's PlaybackInfo (im.ene.toro.media): where a player stopped.
package im.ene.toro.media;

public class PlaybackInfo {

    public int resumeWindow;
    public long resumePosition;

    public PlaybackInfo() {
        this(-1, 0);
    }

    public PlaybackInfo(int resumeWindow, long resumePosition) {
        this.resumeWindow = resumeWindow;
        this.resumePosition = resumePosition;
    }
}

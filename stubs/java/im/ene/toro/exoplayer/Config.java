// Stands in for Toro's Config (im.ene.toro.exoplayer): the settings an ExoPlayerViewHelper plays with.
package im.ene.toro.exoplayer;

/**
 * Keeps only the MediaSourceBuilder; Toro's Config also holds cache and DRM.
 */
public final class Config {

    final MediaSourceBuilder mediaSourceBuilder;

    Config(MediaSourceBuilder mediaSourceBuilder) {
        this.mediaSourceBuilder = mediaSourceBuilder;
    }

    public Builder newBuilder() {
        return new Builder().setMediaSourceBuilder(mediaSourceBuilder);
    }

    public static final class Builder {

        private MediaSourceBuilder mediaSourceBuilder = MediaSourceBuilder.DEFAULT;

        public Builder setMediaSourceBuilder(MediaSourceBuilder mediaSourceBuilder) {
            this.mediaSourceBuilder = mediaSourceBuilder;
            return this;
        }

        public Config build() {
            return new Config(mediaSourceBuilder);
        }
    }
}

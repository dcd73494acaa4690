package support;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** What the device's decoder gives Robolectric's MediaPlayer for the test cut-scene: 1 s, 64x36. */
public final class Decoder {
    public static void cutscene() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 64);
            ReflectionHelpers.setField(shadow, "videoHeight", 36);
        });
    }
}

/*
 * Checks HgLVideoTrimmer on Robolectric's Android runtime in two ways. The static fitRange must
 * fit a start and end in milliseconds to the video and to the min and max length. A new trimmer
 * given a 60-second clip must show the right range text.
 */
package com.rallenia.bemixapp.videoTrimmer;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.TextView;

import com.rallenia.bemixapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import static com.rallenia.bemixapp.videoTrimmer.HgLVideoTrimmer.fitRange;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HgLVideoTrimmerTest {

    /**
     * Arguments read as start, end, video length, min, max, then true when the start moved; 14000
     * to 15000 is under the 5100 min, so the end becomes 19100.
     */
    @Test
    public void rangeKeepsWithinTheVideoAndTheMinMaxLengthTheUnmovedHandleGivingWay() {
        // the handle not moved gives way: to the min length, to the max length, to the video's end
        assertArrayEquals(new int[]{14000, 19100}, fitRange(14000, 15000, 60000, 5100, 15000, true));
        // Start -500 clamps to 0, then the end gives way to 0 + 15000.
        assertArrayEquals(new int[]{0, 15000}, fitRange(-500, 40000, 60000, 5100, 15000, true));
        // End stops at 60000; the start gives way to 60000 - 15000 = 45000.
        assertArrayEquals(new int[]{45000, 60000}, fitRange(30000, 70000, 60000, 5100, 15000, false));
        // The start gives way to 10000 - 5100 = 4900.
        assertArrayEquals(new int[]{4900, 10000}, fitRange(20000, 10000, 60000, 5100, 15000, false));
        // shorter than the min, or a max of 0: the whole video
        assertArrayEquals(new int[]{0, 3000}, fitRange(0, 3000, 3000, 5100, 15000, true));
        assertArrayEquals(new int[]{0, 8000}, fitRange(0, 8000, 8000, 0, 0, true));
    }

    @Test
    public void aNewVideoStartsWithTheFirstPartTheMaxAllows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String path = new File(activity.getCacheDir(), "clip.mp4").getPath();
        // The shadow retriever reports 60000 ms for this path, so the file is never written.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        HgLVideoTrimmer trimmer = new HgLVideoTrimmer(activity);
        trimmer.setMaxDuration(15000);
        trimmer.setMinDuration(5100);
        trimmer.setVideoURI(Uri.fromFile(new File(path)));
        // 0:15 comes from the 15000 ms max on a 60000 ms clip.
        assertEquals("0:00 - 0:15 (0:15)", ((TextView) trimmer.findViewById(R.id.hglVideoInfo)).getText().toString());
    }
}

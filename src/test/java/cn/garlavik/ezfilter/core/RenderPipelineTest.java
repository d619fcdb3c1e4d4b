/*
 * Tests RenderPipeline in two ways. The first is a hand-built pipeline whose fake input and
 * filters record the draw order and pass texture ids along. The second is a camera pipeline built
 * through EZFilter, whose single recorder is started and stopped out of order.
 */
package cn.garlavik.ezfilter.core;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.garlavik.ezfilter.EZFilter;
import cn.garlavik.ezfilter.core.environment.FitViewHelper;
import cn.garlavik.ezfilter.core.environment.SurfaceFitView;
import cn.garlavik.ezfilter.media.record.IRecordListener;
import cn.garlavik.ezfilter.media.record.RecordableRender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RenderPipelineTest {

    /**
     * Names of the filters in the order their drawToTexture ran, shared by every Filter in a test.
     */
    private final List<String> drawn = new ArrayList<>();

    private class Filter extends FilterRender {
        final String name;
        Filter(String name) { this.name = name; }
        /**
         * Returns the next texture id, so the final id counts how many filters the frame passed
         * through.
         */
        protected int drawToTexture(int texture, int width, int height) { drawn.add(name); return texture + 1; }
    }

    @Test
    public void filtersDrawInListOrderWithClampedInsertsAndAbsentRemovesIgnored() {
        SurfaceTextureInput input = new SurfaceTextureInput() {
            public int getWidth() { return 4; }
            public int getHeight() { return 2; }
            protected void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture) { }
            // Frames start at texture 10.
            int drawFrame() { return 10; }
        };
        RecordableRender recorder = new RecordableRender(null, true, false);
        RenderPipeline pipeline = new RenderPipeline(input, Collections.<FilterRender>singletonList(new Filter("a")), recorder);
        Filter c = new Filter("c");
        // Expected trace: index 2 on [a] lands at the end, giving [a, c], then [a, c, d], then [a,
        // c, e, d]. The new "a" is a different instance whose removal is expected to change
        // nothing, and removing c leaves [a, e, d].
        pipeline.addFilterRender(2, c);
        pipeline.addFilterRender(new Filter("d"));
        pipeline.addFilterRender(2, new Filter("e"));
        pipeline.removeFilterRender(new Filter("a"));
        pipeline.removeFilterRender(c);
        final int[] screen = new int[1];
        pipeline.draw(new FitViewHelper() {
            public void drawScreen(int texture, int width, int height) { screen[0] = texture; }
        });
        assertEquals("[a, e, d]", drawn.toString());
        // Three filters starting from 10 give 13, which both the screen and the recorder must
        // receive.
        assertEquals(13, screen[0]);
        assertEquals(13, recorder.mInputTexture);
    }

    @Test
    public void aCameraPipelineHasOneRecorderThatStopsTwiceSafelyAndWritesNoFileWithoutFrames() {
        Camera camera = Camera.open();
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "segment_0.mp4");
        RenderPipeline pipeline = EZFilter.input(camera, camera.getParameters().getPreviewSize())
                .addFilter(null).enableRecord(out.getPath(), true, false)
                .into(new SurfaceFitView(RuntimeEnvironment.getApplication()));
        pipeline.addFilterRender(2, new Filter("colour"));
        // The filter added at index 2 must not add an end point; the recorder is the only one.
        assertEquals(1, pipeline.getEndPointRenders().size());
        RecordableRender recorder = (RecordableRender) pipeline.getEndPointRenders().get(0);
        final List<String> events = new ArrayList<>();
        recorder.setRecordListener(new IRecordListener() {
            public void onStart() { events.add("start"); }
            public void onStop() { events.add("stop"); }
            public void onFinish() { events.add("finish"); }
        });
        // A stop before any start must fire no event.
        recorder.stopRecording();
        assertTrue(recorder.startRecording());
        assertTrue(recorder.startRecording());
        recorder.stopRecording();
        recorder.stopRecording();
        assertFalse(recorder.isRecording());
        // Each event must fire once despite the doubled start and stop.
        assertEquals("[start, stop, finish]", events.toString());
        // No frames were drawn, so no file may be written.
        assertFalse(out.exists());
        // A recorder built with false as its second argument must refuse to start.
        assertFalse(new RecordableRender(out.getPath(), false, false).startRecording());
    }
}

/*
 * Checks that `HashTag.SetText` keeps the text unchanged and adds clickable spans only over "#"
 * followed by word characters. Tapping a span must open `TagSoundActivity` with the tag minus its
 * "#".
 */
package com.rallenia.bemixapp.util;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import com.rallenia.bemixapp.activity.TagSoundActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HashTagTest {

    @Test
    public void spansSitExactlyOnTagsAndAClickOpensTheTagPageWithTheBareWord() {
        // A real activity is needed so the span's click can start an activity that its shadow
        // records.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // "#dance," must stop before the comma, "#fun_2" must include the underscore and digit,
        // and the bare "# " must get no span.
        String description = "Go #dance, #fun_2 now # !";
        Spanned text = (Spanned) HashTag.SetText(activity, description);
        assertEquals(description, text.toString());
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        assertEquals("#dance", description.substring(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])));
        assertEquals("#fun_2", description.substring(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])));

        // The click is made with a null widget, so the span must not depend on the view it sits
        // in.
        spans[0].onClick(null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagSoundActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("dance", intent.getStringExtra("mSongIdnTag"));
        assertTrue(intent.getBooleanExtra("isTag", false));
        assertNotNull(intent.getSerializableExtra("mSound"));
    }
}

package com.rallenia.bemixapp.util;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.rallenia.bemixapp.model.Sound;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes every #word of a description a link to that hashtag's page. The TextView needs a
 * LinkMovementMethod for the taps to arrive.
 */
public class HashTag {

    private static final Pattern TAG_PATTERN = Pattern.compile("#(\\w+)");

    public static CharSequence SetText(final Activity activity, String description) {
        SpannableString text = new SpannableString(description);
        Matcher matcher = TAG_PATTERN.matcher(description);
        while (matcher.find()) {
            // TagSoundActivity adds the '#' itself, so the tag goes without it.
            final String tag = matcher.group(1);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    NavigationsUtil.openTagSoundActiivty(activity, tag, true, new Sound());
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}

/*
 * Holds shared static data: a mutable inviter list, the rule texts shown for invite-and-earn, and
 * an epoch-to-text formatter.
 */
package com.rallenia.bemixapp.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ConstantClass {


    /**
     * The reference is final but the list is mutable and shared by every user of this class.
     */
    public static final ArrayList<Object> inviter = new ArrayList<Object>();
    public static final String[] inviteAndEarnContent = {
            "Invite your friends and get Coins.",
            "Coins will be awarded in less then 48hrs after your friend signs up",
            "The invited friend must sign up with the same link as revealed in the game - invite & Earn for you to be eligible to get coins.",
            "Every invite is valid for 48 hours. please note that if yor friend joins after 48 hours of the invitation, the coin wont't be credited",
            "If your friend is already registerd, then your invite will not be valid and you will not receove coins. Registration could be from any valid login medium(Facebook, Google, Email)",
            "You should be an active app user at the time of your friends joining to be eligible to get coins",
            "App reserves the right to amend, modify or change the rules of \"invite & Earn\" game at any time",
    };

    /**
     * Formats epoch milliseconds in the device's default locale and time zone. The output has a
     * leading space, the day and abbreviated month, a newline, and then 12-hour time with an AM/PM
     * marker. A new formatter is built for each call, so calls share no state.
     */
    public static String epochToDate(long time) {
        String DateFormat = " dd MMM\nhh:mm a";
        SimpleDateFormat sdf = new SimpleDateFormat(DateFormat, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        String dateString = sdf.format(new Date(time));
        return dateString;
    }

}

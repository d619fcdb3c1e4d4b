package com.rallenia.bemixapp.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver {

    // Hands the store's install referrer on to the splash's "referral" receiver, which stores it.
    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent("referral").putExtra("referral", intent.getStringExtra("referrer")));
    }
}

/*
 * Base activity giving subclasses a shared dialog field and a short typed view lookup.
 */
package com.rallenia.bemixapp.activity;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class BaseActivity extends AppCompatActivity {
    public Dialog mDialog;

    public <T extends View> T $(int id) {
        return findViewById(id);
    }
}

/*
 * Base fragment that keeps a public dialog slot and a shorthand for typed view lookup.
 */
package com.rallenia.bemixapp.fragments;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {
public Dialog mDialog;


    public <T extends View> T $(View view, int resViewId) {
        return view.findViewById(resViewId);
    }
}

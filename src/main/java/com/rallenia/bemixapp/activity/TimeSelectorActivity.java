/*
 * Lets the user pick a number of seconds on a 0–60 SeekBar and returns it to the calling activity.
 * onCreate reads the starting value and the minimum from the Intent. initViews shows the value on
 * the active bar and on a disabled bar that mirrors it, and the change listener keeps
 * selectedSecond at or above the minimum. Done sends the value back under INTENT_SECOND with
 * RESULT_OK, while Cancel goes back without setting a result.
 */
package com.rallenia.bemixapp.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.util.LogUtil;

public class TimeSelectorActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Current choice in seconds; defaults to 60 unless the Intent supplies selectedSecond.
     */
    private int selectedSecond = 60;
    /**
     * Upper end of both bars and the label shown as the maximum.
     */
    private int maxSelection = 60;
    private SeekBar seekbar, seekbar_bg;
    private TextView textSelected, textMax;
    private boolean isRecording = true;
    /**
     * Lowest value the listener accepts while isRecording is true; the caller can override it with
     * the defautMin extra.
     */
    private int mDefMinSelection = 5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_selection);
        selectedSecond = getIntent().getIntExtra("selectedSecond", selectedSecond);
        mDefMinSelection = getIntent().getIntExtra("defautMin", mDefMinSelection);
        initViews();
    }

    private void initViews() {

        seekbar = (SeekBar) findViewById(R.id.seekbar); // make seekbar object
        seekbar_bg = (SeekBar) findViewById(R.id.seekbar_bg); // make seekbar object
        textSelected = $(R.id.textSelected);
        textMax = $(R.id.textMax);
        textMax.setText(maxSelection + "s");
        textSelected.setText(selectedSecond + "s");
        // The background bar only mirrors the active bar's progress and takes no touch input.
        seekbar_bg.setEnabled(false);

        seekbar.setMax(maxSelection);
        seekbar_bg.setMax(maxSelection);
        seekbar.setProgress(selectedSecond);
        seekbar_bg.setProgress(selectedSecond);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (isRecording) {
                    // Values below the minimum snap back. With a minimum of 5, dragging to 3 sets
                    // selectedSecond to 5 and moves the bar to 5, which calls this listener again
                    // with 5.
                    if (progress >= mDefMinSelection) {
                        selectedSecond = progress;
                    } else {
                        selectedSecond = mDefMinSelection;
                        seekbar.setProgress(selectedSecond);
                    }
                    textSelected.setText(selectedSecond + "s");
                } else {
                    selectedSecond = progress;
                    textSelected.setText(selectedSecond + "s");
                }
                // Copies the final progress, after any snap-back, onto the background bar.
                seekbar_bg.setProgress(seekbar.getProgress());
                LogUtil.e("TAG", "value==>" + progress + "\t selectedSecond==>" + selectedSecond);

            }
        });
        $(R.id.tv_done).setOnClickListener(this);
        $(R.id.tv_cancel).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Portrait is requested only below Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // No result is set, so the caller receives RESULT_CANCELED and no INTENT_SECOND extra.
            case R.id.tv_cancel:
                onBackPressed();
                break;
            case R.id.tv_done:
                LogUtil.e("TAG", "selectedSecond==>" + selectedSecond);

                Bundle conData = new Bundle();
                conData.putInt("INTENT_SECOND", selectedSecond);
                Intent intent = new Intent();
                intent.putExtras(conData);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}

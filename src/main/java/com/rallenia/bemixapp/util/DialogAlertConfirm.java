/*
 * Builds and shows a two-button confirmation dialog as soon as it is constructed, using the
 * alert_confirm_dialog layout. Each button dismisses the dialog before it calls its listener
 * method.
 */
package com.rallenia.bemixapp.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.rallenia.bemixapp.R;

public class DialogAlertConfirm {

    private Dialog mdialog;


    /**
     * The caller passes the negative label before the positive one. A null listener is allowed;
     * the buttons then only dismiss.
     */
    public DialogAlertConfirm(Context context, String msg, String negativeBtnText, String posBtnTxt, OnDialogButtonClickListener onDialogButtonClickListener) {

        mdialog = new Dialog(context);
        mdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mdialog.setContentView(R.layout.alert_confirm_dialog);
        TextView tv_msg = (TextView) mdialog.findViewById(R.id.tv_msg);
        TextView tv_positive = (TextView) mdialog.findViewById(R.id.tv_positive);
        TextView tv_negative = (TextView) mdialog.findViewById(R.id.tv_negative);
        tv_msg.setText(msg);

        tv_positive.setText(posBtnTxt);
        tv_negative.setText(negativeBtnText);
        tv_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mdialog.dismiss();
                if (onDialogButtonClickListener != null) {
                    onDialogButtonClickListener.onPositiveClick();
                }
            }
        });

        tv_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mdialog.dismiss();
                if (onDialogButtonClickListener != null) {
                    onDialogButtonClickListener.onNegativeClick();
                }
            }
        });
        // Passing true makes the dialog cancelable by the back key and by outside touches; closing
        // it that way calls neither listener method.
        setTouchDisable(true);
        mdialog.show();
    }

    public void setTouchDisable(boolean isTouch) {
        mdialog.setCanceledOnTouchOutside(isTouch);
        mdialog.setCancelable(isTouch);
    }

    /**
     * Callback for the two buttons; exactly one method runs per button tap.
     */
    public interface OnDialogButtonClickListener {
        void onPositiveClick();

        void onNegativeClick();
    }
}

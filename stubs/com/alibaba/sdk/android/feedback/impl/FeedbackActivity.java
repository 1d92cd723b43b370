/*
 * Part of the feedback SDK stand-in (see FeedbackAPI): the plain screen it opens in place of the
 * hosted feedback service.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class FeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setTextSize(16);
        text.setText("Feedback\n\nThe feedback service is not part of this build.");
        setContentView(text);
    }
}

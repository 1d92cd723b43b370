/*
 * Activity that shows the "activity_first" layout, found by name at run time, and can forward to
 * another activity.
 */
package com.pelvalix.recorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TestActivity extends Activity {

    private int targetIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ToolsAll.getIdLayout(this, "activity_first"));
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    public void launchTarget() {
        if (isFinishing()) return;

        Class<?> targetCls = null;
        // targetIndex starts at -1 and nothing in this class changes it, so launchTarget starts no
        // activity and only finishes this one.
        if (targetIndex == 0) {
            targetCls = MainActivity.class;
        } else if (targetIndex == 1) {
            targetCls = TestActivity.class;
        }
        if (null != targetCls) {
            startActivity(new Intent(this, targetCls));
        }
        finish();
    }
}

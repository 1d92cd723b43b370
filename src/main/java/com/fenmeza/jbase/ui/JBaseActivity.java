package com.fenmeza.jbase.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.fenmeza.jbase.BaseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen. onCreate runs the hooks in order: setWindowFlags, setContentView with
 * getLayoutResId (none when 0), initViews, then the runtime-permission check of
 * requiredPermissions; once they are granted, initData, initListener, loadContent and afterInit.
 * onLayoutReady runs after the first layout, releaseData in onDestroy. The activity is kept on the
 * application's activity stack while it lives.
 */
public abstract class JBaseActivity extends AppCompatActivity {

    private static final int PERMISSION_REQUEST_CODE = 0x7a;

    protected final String tag = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BaseApplication.instance != null) {
            BaseApplication.instance.pushActivity(this);
        }
        setWindowFlags();
        int layoutResId = getLayoutResId();
        if (layoutResId != 0) {
            setContentView(layoutResId);
        }
        initViews();
        if (isFinishing()) {
            return;
        }
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onLayoutReady();
            }
        });
        if (isCheckDisabled()) {
            onPermissionsGranted();
        } else {
            checkPermissions();
        }
    }

    /**
     * Asks for those of requiredPermissions that are not granted yet, or goes on with the start
     * when all are.
     */
    protected void checkPermissions() {
        String[] missing = getMissingPermissions(requiredPermissions());
        if (missing.length == 0) {
            onPermissionsGranted();
        } else {
            askPermissions(missing);
        }
    }

    protected String[] getMissingPermissions(String[] permissions) {
        List<String> missing = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        return missing.toArray(new String[0]);
    }

    protected void askPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            onPermissionsResult(permissions, grantResults);
        }
    }

    /**
     * Goes on with the start when every permission was granted, and closes the screen otherwise.
     */
    public void onPermissionsResult(String[] permissions, int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                finish();
                return;
            }
        }
        onPermissionsGranted();
    }

    protected void onPermissionsGranted() {
        if (isFinishing()) {
            return;
        }
        initData();
        initListener();
        loadContent();
        afterInit();
    }

    public <T extends View> T findView(int id) {
        return findViewById(id);
    }

    /**
     * Whether a screen started from outside an activity leaves this one and its task in place.
     */
    public boolean shouldKeepTask() {
        return false;
    }

    public boolean isCheckDisabled() {
        return false;
    }

    protected String[] requiredPermissions() {
        return null;
    }

    protected abstract int getLayoutResId();

    protected abstract void initViews();

    protected void setWindowFlags() {
    }

    protected void initData() {
    }

    protected void initListener() {
    }

    protected void loadContent() {
    }

    protected void afterInit() {
    }

    protected void onLayoutReady() {
    }

    protected void releaseData() {
    }

    @Override
    protected void onDestroy() {
        releaseData();
        if (BaseApplication.instance != null) {
            BaseApplication.instance.finishActivity(this);
        }
        super.onDestroy();
    }
}

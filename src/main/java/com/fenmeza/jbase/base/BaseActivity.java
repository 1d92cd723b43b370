package com.fenmeza.jbase.base;

import com.fenmeza.jbase.ui.JBaseActivity;

/**
 * The library's plain screen base; its start-up hooks are those of JBaseActivity.
 */
public abstract class BaseActivity extends JBaseActivity {
}

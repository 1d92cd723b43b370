package com.welnedor.ss.adapter;

import android.view.View;

/**
 * Told which cell of an edit list (subtitles, watermarks, mosaic tiles) was tapped.
 */
public interface EditActionListener {
    void onItemClick(View view, int position);
}

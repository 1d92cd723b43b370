/*
 * Stand-in for the outside short-video SDK (com.qiniu.pili.droid.shortvideo), which no registry
 * serves: only the members the app calls.
 * A text overlay that the editor draws into the video.
 */
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;
import android.widget.TextView;

public class PLTextView extends TextView {
    public PLTextView(Context context) {
        super(context);
    }
}

/*
 * Stand-in for the outside short-video SDK (com.qiniu.pili.droid.shortvideo), which no registry
 * serves: only the members the app calls.
 * A drawing overlay that the editor draws into the video.
 */
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;
import android.view.View;

public class PLPaintView extends View {
    public PLPaintView(Context context) {
        super(context);
    }
}

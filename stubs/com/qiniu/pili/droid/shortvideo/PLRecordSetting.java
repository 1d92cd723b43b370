/*
 * Stand-in for the outside short-video SDK (com.qiniu.pili.droid.shortvideo), which no registry
 * serves: only the members the app calls.
 * Where a recorder writes its video.
 */
package com.qiniu.pili.droid.shortvideo;

public class PLRecordSetting {
    String videoFilepath;

    public PLRecordSetting setVideoFilepath(String path) {
        videoFilepath = path;
        return this;
    }
}

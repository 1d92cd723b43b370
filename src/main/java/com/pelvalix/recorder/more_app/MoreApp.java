package com.pelvalix.recorder.more_app;

/**
 * One entry of the remote "more apps" list.
 */
public class MoreApp {
}

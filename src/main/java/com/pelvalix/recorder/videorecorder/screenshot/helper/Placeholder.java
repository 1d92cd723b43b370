/*
 * Declares an empty public class with no fields or methods.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

public class Placeholder {
}

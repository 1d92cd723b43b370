package com.pelvalix.recorder.videorecorder.screenshot;
import org.junit.Test; import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner; import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest { @Test public void t() { assertEquals("Screen Recorder", RuntimeEnvironment.getApplication().getString(R.string.app_name)); } }

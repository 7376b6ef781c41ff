package com.zenrozo.ntaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resources compiled by aapt reach Robolectric, and carry com.synotor.sdk.R's ids. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePipelineTest {

    @Test
    public void inflatesALayoutAndReadsAString() {
        Application app = RuntimeEnvironment.getApplication();
        View view = LayoutInflater.from(app).inflate(R.layout.record_dialog_capture, null);
        assertNotNull(view);
        assertEquals(com.synotor.sdk.R.layout.record_dialog_capture, R.layout.record_dialog_capture);
        assertEquals("OK, got it", app.getString(com.synotor.sdk.R.string.recorder_dialog_ok_got_it));
    }
}

/*
 * Starts MainActivity as Android launches it and checks four things: it installs its own default
 * uncaught-exception handler, registers the EduImport and KbLegacy plug-ins, answers
 * telemetryStatus as supported and enabled with the notice not yet shown, and takes its label from
 * R.string.app_name.
 */
package com.ralnelix.kbtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: MainActivity as Android launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersPluginsAndAnswersTheWebLayer() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler());
        // Restoring the earlier handler keeps the one installed here from catching failures in
        // later tests in the same JVM.
        Thread.setDefaultUncaughtExceptionHandler(before);

        assertNotNull(activity.getPlugin("EduImport"));
        assertNotNull(activity.getPlugin("KbLegacy"));
        PluginCall call = activity.callPlugin("EduImport", "telemetryStatus", "{}");
        JSObject status = call.getResult();
        assertTrue(status.getBoolean("supported"));
        assertTrue(status.getBoolean("enabled"));
        assertFalse(status.getBoolean("noticeShown"));
        assertEquals(R.string.app_name, activity.getApplicationInfo().labelRes);
        assertEquals("极简课表", activity.getString(R.string.app_name));
    }
}

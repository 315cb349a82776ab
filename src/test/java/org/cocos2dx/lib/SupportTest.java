/*
 * Checks that Support, the test's Application, starts ACRA. Its ErrorReporter must be the default
 * uncaught-exception handler, and onCreate sets the stored switches back to disable off, enable on
 * and syslog on after they were written the other way.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// ACRA takes only the first Application of a JVM: this must stay the only test of its class.
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Test
    public void startTurnsCrashReportingOnAndForcesStoredSwitchesOn() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Support);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);

        SharedPreferences prefs = ACRA.getACRASharedPreferences();
        prefs.edit().putBoolean("acra.disable", true).putBoolean("acra.enable", false)
                .putBoolean("acra.syslog.enable", false).commit();
        app.onCreate();

        // Each default is the value being ruled out, so only a stored value can pass.
        assertFalse(prefs.getBoolean("acra.disable", true));
        assertTrue(prefs.getBoolean("acra.enable", false));
        assertTrue(prefs.getBoolean("acra.syslog.enable", false));
    }
}

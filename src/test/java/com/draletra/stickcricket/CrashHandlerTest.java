/*
 * Checks the report CrashHandler builds from the device log. Each test writes the log file named
 * by the LOGCAT_FILE environment variable, starts CrashHandler as an activity, and takes the
 * report from the message of the RuntimeException it ends with.
 */
package com.draletra.stickcricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void reportHoldsOnlyTheNativeCrashSections() throws Exception {
        writeDeviceLog("I/ActivityManager: Start proc com.draletra.stickcricket",
                "*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***",
                "pid: 4321, tid: 4330, name: GLThread  >>> com.draletra.stickcricket <<<",
                "    #00 pc 0001a2b4  libgame.so",
                "Activity pause timeout for ActivityRecord{42 com.draletra.stickcricket}",
                "I/ActivityManager: Process com.draletra.stickcricket has died",
                "*** *** *** second crash",
                "    #00 pc 0002c3d4  libgame.so");

        // The expected report keeps the asterisk lines and the stack lines under them, each after
        // <br>, with pid and tid as 0000 and no thread name. The ActivityManager and pause-timeout
        // lines are dropped.
        assertEquals("<br>*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***"
                + "<br>pid: 0000, tid: 0000  >>> com.draletra.stickcricket <<<"
                + "<br>    #00 pc 0001a2b4  libgame.so"
                + "<br>*** *** *** second crash"
                + "<br>    #00 pc 0002c3d4  libgame.so", startCrashHandler());
    }

    @Test
    public void reportIsEmptyWithoutACrashSection() throws Exception {
        writeDeviceLog("I/ActivityManager: Start proc com.draletra.stickcricket", "I/Game: ready");

        // With no asterisk line the report is an empty string, still delivered as the exception's
        // message.
        assertEquals("", startCrashHandler());
    }

    private static void writeDeviceLog(String... lines) throws Exception {
        // Overwrites the file with one line per argument.
        Files.write(Paths.get(System.getenv("LOGCAT_FILE")), Arrays.asList(lines));
    }

    /** Starts CrashHandler as Android does after a native crash; returns the message it ends with. */
    public static String startCrashHandler() throws InterruptedException {
        try {
            Robolectric.buildActivity(CrashHandler.class).setup();
            // Runs up to 500 rounds of 20 ms, about 10 s, idling the main looper so work posted
            // there runs.
            for (int tries = 0; tries < 500; tries++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (RuntimeException e) {
            // The report arrives as the message of the exception thrown from setup or from a task
            // the idle runs.
            return e.getMessage();
        }
        fail("CrashHandler did not throw its report within 10 s");
        return null;
    }
}

/*
 * Checks the scanner SDK's file logging, crash recording and version string under Robolectric.
 * Logs go to the app's external "log" directory in one file per day, named by FileNameGenerator
 * from a timestamp. The crash test replaces the default exception handler and the security
 * manager, and puts both back in a finally block so later tests are not affected.
 */
package com.cyravan.mlkitscanner;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyravan.mlkitscanner.manager.InitMgr;
import com.cyravan.mlkitscanner.manager.QrScanManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.security.Permission;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import logger.ScanLogger;
import naming.FileNameGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class LogAndVersionTest {
    @Test
    public void logsGoToTheDaysFileAndOldFilesAreCleaned() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getExternalFilesDir("log");
        File old = new File(dir, "2000-01-01.log");
        Files.write(old.toPath(), "old".getBytes());
        // Backdated eight days so that the cleanup treats this file as old and removes it.
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));

        InitMgr.initXlog(context);
        ScanLogger.info("scan logger works");

        // Today's file name is computed from the current time the same way the logger names its
        // files.
        File today = new File(dir, new FileNameGenerator().generateFileName(System.currentTimeMillis()));
        assertTrue(new String(Files.readAllBytes(today.toPath()), "UTF-8").contains("scan logger works"));
        assertFalse(old.exists());
    }

    @Test
    @SuppressWarnings("removal")
    public void crashIsRecordedInTheLogAndPreferences() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        InitMgr.initXlog(context);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A do-nothing handler is installed first, so whatever initCrashHandler finds as the
        // current default does nothing.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        InitMgr.initCrashHandler(context);
        // The handler ends the process after recording; this test refuses that exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Left empty so that installing this manager, and every other check, is allowed; only
            // exit is refused.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom for the record"));
            fail("the handler did not end the process");
        } catch (SecurityException expected) {
            // The handler exits with status 10, which the refused exit carries in its message.
            assertEquals("exit 10", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The crash time is stored under key_crash_time in the crash_file preferences, and 0 means
        // nothing was recorded.
        SharedPreferences prefs = context.getSharedPreferences("crash_file", Context.MODE_PRIVATE);
        assertTrue(prefs.getLong("key_crash_time", 0) > 0);
        File today = new File(context.getExternalFilesDir("log"), new FileNameGenerator().generateFileName(System.currentTimeMillis()));
        assertTrue(new String(Files.readAllBytes(today.toPath()), "UTF-8").contains("boom for the record"));
    }

    @Test
    public void versionComesThroughTheManager() {
        assertEquals("1.0.0_1128", QrScanManager.getInstance().getVersion());
    }
}

/*
 * Checks under Robolectric that starting system recording launches the monitoring service, which
 * writes CPU and memory lines to today's log. It also checks that with system recording off no
 * service starts and only temperatures at or above the threshold are written. setUp prepares
 * logging before each test. tearDown restores the three SysLog values to 80, so a test that lowers
 * them does not affect the next one.
 */
package cn.lansatec.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.lansatec.logger.log.LogSave;
import cn.lansatec.logger.log.SysLog;
import cn.lansatec.logger.service.SysService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SysServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LoggerManager.init(app, true, LoggerUtils.LEVEL_ERROR, 3);
    }

    @After
    public void tearDown() {
        SysLog.reSet(80f, 80f, 80f);
    }

    private static boolean has(List<String> lines, String text) {
        for (String line : lines) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startRecordStartsTheMonitorThatLogsCpuAndMemory() throws Exception {
        // Zeroes the three values tearDown later restores to 80, so the monitor's lines are
        // expected even when the host's readings are low.
        SysLog.reSet(0f, 0f, 0f);
        LogSave.startRecord(true, true);
        // Robolectric records startService calls instead of running them, so the intent is fetched
        // here and the service is driven by hand.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SysService.class.getName(), intent.getComponent().getClassName());
        ServiceController<SysService> service = Robolectric.buildService(SysService.class, intent).create().startCommand(0, 1);
        try {
            List<String> lines = LoggerTest.todaysLines();
            // The monitor writes from its own thread, so this polls up to 50 times at 100 ms
            // (about 5 s) for the memory line before checking the CPU lines.
            for (int i = 0; i < 50 && !has(lines, "SYSTEM_LOG availableMemer = "); i++) {
                Thread.sleep(100);
                lines = LoggerTest.todaysLines();
            }
            assertTrue(lines.toString(), has(lines, "SYSTEM_LOG currentProgress cpu used = "));
            assertTrue(lines.toString(), has(lines, "; precent = "));
        } finally {
            // Destroyed in finally so the monitor is stopped even when an assertion fails.
            service.destroy();
        }
    }

    @Test
    public void noServiceWithoutSystemRecordingAndTemperatureBelowThresholdIsNotLogged() throws Exception {
        LogSave.startRecord(false, true);
        // Null shows that startRecord(false, ...) starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // 79.9 writes nothing and 80 writes one line, so the limit is inclusive and the log ends
        // with exactly one line.
        SysLog.recordTemperature(79.9f);
        SysLog.recordTemperature(80f);
        List<String> lines = LoggerTest.todaysLines();
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).endsWith("SYSTEM_LOG system cpu temperature = 80.0"));
    }
}

/*
 * Robolectric tests for the logger's file output. setUp starts LoggerManager with debugging on and
 * every level enabled, and turns file recording on. LoggerUtils calls then queue their writes on
 * SingleThreadPools. That pool runs tasks one at a time and in order, so flush queues a latch and
 * waits for it, and after that every earlier write has reached today's file.
 */
package cn.lansatec.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import cn.lansatec.logger.log.LogFileController;
import cn.lansatec.logger.log.LogSave;
import cn.lansatec.logger.utils.SingleThreadPools;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LoggerManager.init(app, true, LoggerUtils.LEVEL_ALL, 3);
        LogSave.startRecord(false, true);
    }

    /** Waits for every task queued on the pool thread. */
    static void flush() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        SingleThreadPools.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** The day's file once every queued write has run. */
    static List<String> todaysLines() throws Exception {
        flush();
        // checkFile names today's file, which is the one the writes go to.
        return Files.readAllLines(LogFileController.getInstance().checkFile().toPath());
    }

    @Test
    public void eachKindGoesToTheDaysFileUnderPicturesLog() throws Exception {
        LoggerUtils.e("T", "m1");
        LoggerUtils.w("T", "m2");
        LoggerUtils.i("T", "m3");
        LoggerUtils.d("T", "m4");
        LoggerUtils.v("T", "m5");

        List<String> lines = todaysLines();
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "log/log" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
        assertEquals(lines, Files.readAllLines(file.toPath()));
        String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ";
        // The expected text after the tag for e, w, i, d and v in turn; only the info line has a
        // colon after its dash.
        String[] kinds = {"error-m1", "warn-m2", "info-:m3", "debug-m4", "verbose-m5"};
        assertEquals(5, lines.size());
        for (int i = 0; i < 5; i++) {
            assertTrue(lines.get(i), lines.get(i).matches(time + "PRINT_LOG T : " + kinds[i]));
        }
    }

    @Test
    public void levelDebugFlagAndRecordFlagGateTheFile() throws Exception {
        // At LEVEL_WARN, e and w are written but i and v are not.
        LoggerUtils.setLevel(LoggerUtils.LEVEL_WARN);
        LoggerUtils.e("T", "e");
        LoggerUtils.w("T", "w");
        LoggerUtils.i("T", "i");
        LoggerUtils.v("T", "v");
        LoggerUtils.setLevel(LoggerUtils.LEVEL_ERROR);
        LoggerUtils.w("T", "below error");
        // With mIsDebug false even e writes nothing; the flag is set back to true before the next
        // write.
        LoggerUtils.mIsDebug = false;
        LoggerUtils.e("T", "silent");
        LoggerUtils.mIsDebug = true;
        // Turning recording off stops file writes, so only the two lines from the warn level
        // remain.
        LogSave.startRecord(false, false);
        LoggerUtils.e("T", "unrecorded");

        List<String> lines = todaysLines();
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith("PRINT_LOG T : error-e"));
        assertTrue(lines.get(1).endsWith("PRINT_LOG T : warn-w"));
    }

    @Test
    public void aWritePastTheLimitRemovesTheOldestFile() throws Exception {
        File dir = LogFileController.getInstance().getLogFile();
        // Four empty files with past dates fill the folder before one real write.
        assertTrue(dir.mkdirs());
        String[] days = {"2020-01-01", "2020-01-02", "2020-01-03", "2020-01-04"};
        for (String day : days) {
            assertTrue(new File(dir, "log" + day + ".txt").createNewFile());
        }

        LoggerUtils.e("T", "m");
        flush();

        List<File> files = LogFileController.getInstance().getFileList();
        assertEquals(4, files.size());
        assertFalse(new File(dir, "log2020-01-01.txt").exists());
        // The write removes log2020-01-01.txt, and getFileList returns the rest oldest first: four
        // files in all, counting today's.
        assertEquals("log2020-01-02.txt", files.get(0).getName());
    }

    @Test
    public void logSfReportsFramesOnceASecondAndResets() throws Exception {
        // The first call begins the timing; the second call, inside the same second, leaves the
        // counters as they were set.
        LoggerUtils.logSf();
        LoggerUtils.frame = 5;
        LoggerUtils.sfFrame = 2;
        LoggerUtils.logSf();
        assertEquals(5, LoggerUtils.frame);

        Thread.sleep(1000);
        // After a second, logSf writes frame and sfFrame, 5 and 2, as an error line tagged
        // LoggerUtils, then resets both to 0.
        LoggerUtils.logSf();

        assertEquals(0, LoggerUtils.frame);
        assertEquals(0, LoggerUtils.sfFrame);
        List<String> lines = todaysLines();
        assertTrue(lines.get(lines.size() - 1).endsWith("LoggerUtils : error-每秒:5算法:2"));
    }
}

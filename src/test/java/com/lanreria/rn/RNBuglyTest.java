/*
 * Launches the app, calls the RNBugly module's methods, then checks the crash SDK's user data. It
 * then polls the SDK's SQLite database until the reported exception is stored, and
 * deflatedLogContains finds the logged line in the compressed part of that stored report.
 */
package com.lanreria.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanreria.TestApp;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

@RunWith(RobolectricTestRunner.class)
public class RNBuglyTest {
    @Test
    public void reachesTheBuglySdkThatTheAppInitialised() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The module is looked up by its registered name, which must be RNBugly.
        RNBugly bugly = (RNBugly) TestApp.reactContext(TestApp.launch()).getCatalystInstance().getNativeModule("RNBugly");
        bugly.setUserIdentifier("user-7");
        bugly.setUserValue("gold", "level");
        bugly.logLevel("opened the shop", 3);
        Thread.sleep(1000);
        bugly.reportException("boom", "TypeError", "undefined is not a function");
        assertEquals("user-7", CrashReport.getUserId());
        assertEquals("gold", CrashReport.getUserData(app, "level"));

        // Bugly keeps each report in its database until it is uploaded.
        byte[] report = null;
        // Polls every 100 ms, up to 100 times (about 10 s), for the first row of table t_cr and
        // takes its _dt column.
        for (int i = 0; i < 100 && report == null; i++) {
            Thread.sleep(100);
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("bugly_db_").getPath(), null, 0);
                 Cursor crashes = db.rawQuery("select _dt from t_cr", null)) {
                report = crashes.moveToNext() ? crashes.getBlob(0) : null;
            }
        }
        String text = new String(report, StandardCharsets.UTF_8);
        // The report must carry the exception's name, type and reason in this exact layout, plus
        // the user id.
        assertTrue(text.contains("error:boom, exceptionWithName:TypeError,reason:undefined is not a function"));
        assertTrue(text.contains("user-7"));
        assertTrue(deflatedLogContains(report, "I 3: opened the shop"));
    }

    /** The report carries the recent user log, deflated. */
    private static boolean deflatedLogContains(byte[] report, String line) {
        byte[] log = new byte[8192];
        for (int offset = 0; offset < report.length; offset++) {
            // true selects raw deflate with no zlib header. Since the log's offset in the report
            // is unknown, every offset is tried until one inflates to text containing the line.
            Inflater inflater = new Inflater(true);
            inflater.setInput(report, offset, report.length - offset);
            try {
                // Only the first 8192 inflated bytes are searched.
                if (new String(log, 0, inflater.inflate(log), StandardCharsets.UTF_8).contains(line)) {
                    return true;
                }
            } catch (DataFormatException notDeflated) {
                // not where the log starts
            } finally {
                // end frees the inflater's native memory on every attempt, whether the attempt
                // matched or threw.
                inflater.end();
            }
        }
        return false;
    }
}

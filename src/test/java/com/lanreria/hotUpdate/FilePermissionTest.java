/*
 * Calls FilePermission.request with the application. Through Robolectric's record of started
 * activities, it checks that the call opens the all-files-access settings screen for this app's
 * package.
 */
package com.lanreria.hotUpdate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilePermissionTest {
    @Test
    public void opensTheAllFilesAccessSettingsOfTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        FilePermission.request(app);
        // Null here means no activity was started, which makes the test fail at the next line.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
        assertEquals("package:com.lanreria", intent.getDataString());
    }
}

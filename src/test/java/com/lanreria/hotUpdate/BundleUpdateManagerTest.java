/*
 * Drives BundleUpdateManager.checkUpdate end to end. setUp serves, from a temporary folder, a
 * valid zip holding android/index.android.bundle and a plain-text file named like a zip. Each
 * check writes online-config.json under files/rn pointing at one of them and turns the callback
 * outcome into a string such as "success <bundle path>" or "fail <bundle path> <message>". The
 * tests then compare that string and inspect the installed files, the stored version and the
 * cached host.
 */
package com.lanreria.hotUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.app.Application;

import com.facebook.react.ReactNativeHost;
import com.lanreria.hotUpdate.callBack.IUpdateRNBundleCallBack;
import com.lanreria.hotUpdate.entity.VersionInfoEntity;
import com.lanreria.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The update server's URL is unreachable here (stubs/hosts), so the cached config leads to the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BundleUpdateManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private StubServer server;
    private String moduleBundle;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StubServer(folder.getRoot().toPath(), 0, null);
        // The path where the installed bundle is expected: the module folder plus the zip's
        // android/index.android.bundle entry.
        moduleBundle = RNFileUtils.getPackageFolderPath(app, "LanreRia") + "/android/index.android.bundle";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(folder.newFile("LanreRia-2.zip")))) {
            zip.putNextEntry(new ZipEntry("android/index.android.bundle"));
            zip.write("// bundle 2".getBytes());
        }
        Files.write(folder.newFile("not-a-zip.zip").toPath(), "plain text".getBytes());
    }

    @After
    public void tearDown() {
        // Stops the stub server after each test.
        server.stop();
    }

    private String check(String version, String zip, boolean isUpdateBundle) throws Exception {
        // E.g. check("2", "LanreRia-2.zip", true) writes
        // {"moduleName":"LanreRia","version":"2","android":"<baseUrl>LanreRia-2.zip"}.
        return check("{\"moduleName\":\"LanreRia\",\"version\":\"" + version + "\",\"android\":\"" + server.baseUrl + zip + "\"}", isUpdateBundle);
    }

    private String check(String config, boolean isUpdateBundle) throws Exception {
        RNFileUtils.writeStringToFile(config, RNFileUtils.appendPathComponent(RNFileUtils.getRNCodePath(app), "online-config.json"));
        CompletableFuture<String> result = new CompletableFuture<>();
        BundleUpdateManager.checkUpdate(app, isUpdateBundle, new IUpdateRNBundleCallBack() {
            @Override
            public void noUpdate(String bundleName, VersionInfoEntity versionInfoEntity) {
                result.complete("noUpdate " + bundleName);
            }

            @Override
            public void success(String bundleName, VersionInfoEntity versionInfoEntity) {
                result.complete("success " + bundleName);
            }

            @Override
            public void fail(String bundleName, String errorMsg, VersionInfoEntity versionInfoEntity) {
                result.complete("fail " + bundleName + " " + errorMsg);
            }
        });
        // The test fails with a timeout if no callback arrives within 10 s.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void installsANewerVersionOnceAndTheNextHostLoadsIt() throws Exception {
        // The host is taken before the update, to show afterwards that the cache was cleared.
        ReactNativeHost before = ReactNativeHostManager.getReactNativeHost(app, "LanreRia");
        assertEquals("success " + moduleBundle, check("2", "LanreRia-2.zip", true));
        assertEquals("// bundle 2", new String(Files.readAllBytes(new File(moduleBundle).toPath())));
        assertEquals("2", BundleUpdateManager.getLocalVersionInfo(app, "LanreRia").getVersion());
        assertNotSame(before, ReactNativeHostManager.getReactNativeHost(app, "LanreRia"));

        // A second check with the same version must not reinstall, and it reports the downloaded
        // bundle's path.
        assertEquals("noUpdate " + moduleBundle, check("2", "LanreRia-2.zip", true));
    }

    @Test
    public void keepsTheAssetsBundleWhenItIsNotOlder() throws Exception {
        // Version 1 is expected not to replace the bundle shipped in assets, so the callback names
        // the assets path.
        assertEquals("noUpdate assets://index.android.bundle", check("1", "LanreRia-2.zip", true));
    }

    @Test
    public void failsWithoutInstallingWhenTheZipIsMissingUnwantedOrBroken() throws Exception {
        // A zip the server does not have and a check with isUpdateBundle false both fail with an
        // empty message. A non-zip file fails with the unzip message, and none of them may leave a
        // module folder behind.
        assertEquals("fail assets://index.android.bundle ", check("2", "missing.zip", true));
        assertEquals("fail assets://index.android.bundle ", check("2", "LanreRia-2.zip", false));
        assertEquals("fail assets://index.android.bundle 解压失败", check("2", "not-a-zip.zip", true));
        assertFalse(new File(RNFileUtils.getPackageFolderPath(app, "LanreRia")).exists());
    }

    @Test
    public void failsWhenTheConfigIsNotAVersion() throws Exception {
        // Truncated JSON and a literal null both end in fail with an empty message, not in an
        // exception.
        assertEquals("fail assets://index.android.bundle ", check("{\"version\":", true));
        assertEquals("fail assets://index.android.bundle ", check("null", true));
    }
}

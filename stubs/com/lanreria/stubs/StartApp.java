package com.lanreria.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanreria.MainActivity;
import com.lanreria.hotUpdate.BundleUpdateManager;
import com.lanreria.hotUpdate.RNFileUtils;
import com.lanreria.hotUpdate.entity.VersionInfoEntity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the app as a phone does (mvn test -Pstart): Android, played by Robolectric, creates
 * MainApplication from the manifest and launches MainActivity; the run prints what the app
 * started. The stub server answers HTTPS on 127.0.0.1:443 for the code's server names
 * (stubs/hosts), with a certificate made here by keytool that the start profile's JVM trusts, and
 * offers version 2 of the bundle; with -Doffline=true no server runs.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static StubServer server;

    @BeforeClass
    public static void serve() throws Exception {
        if (Boolean.getBoolean("offline")) {
            return;
        }
        Path rn = Files.createDirectories(Files.createTempDirectory("stub-server").resolve("app/rn"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(rn.resolve("LanreRia-2.zip")))) {
            zip.putNextEntry(new ZipEntry("android/index.android.bundle"));
            zip.write("// LanreRia bundle, version 2\n".getBytes(UTF_8));
        }
        Files.write(rn.resolve("rn-version.json"), ("{\"moduleName\": \"LanreRia\", \"version\": \"2\",\n"
                + " \"android\": \"https://updates.example/app/rn/LanreRia-2.zip\"}\n").getBytes(UTF_8));
        server = new StubServer(rn.getParent().getParent(), 443, sslContext());
    }

    @AfterClass
    public static void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Unlike on a phone, frames run only as this advances the clock, since
        // ShadowReactInstanceManager pauses the Choreographer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup content = activity.findViewById(android.R.id.content);
        ReactInstanceManager manager = ((ReactRootView) content.getChildAt(0)).getReactInstanceManager();
        System.out.println("component: " + JsSide.last("runApplication").args.get(0));
        System.out.println("bundle: " + JsSide.last("JSBundleLoader").args.get(0));
        List<String> names = new ArrayList<>();
        for (NativeModule module : manager.getCurrentReactContext().getCatalystInstance().getNativeModules()) {
            names.add(module.getName());
        }
        System.out.println("native modules: " + names);
        names.clear();
        for (ViewManager viewManager : manager.getOrCreateViewManagers((ReactApplicationContext) manager.getCurrentReactContext())) {
            names.add(viewManager.getName());
        }
        System.out.println("view managers: " + names);

        // The app's own update check runs on a thread of its own; a phone reopens the app later.
        Application app = RuntimeEnvironment.getApplication();
        File config = new File(RNFileUtils.getPackageFolderPath(app, BundleUpdateManager.default_module_name), "online-config.json");
        // Waits at most 100 polls of 100 ms, about 10 s, for the update check to write
        // online-config.json, and does not wait at all when offline.
        for (int i = 0; i < 100 && server != null && !config.exists(); i++) {
            Thread.sleep(100);
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("bundle after the update check: " + JsSide.last("JSBundleLoader").args.get(0));
        VersionInfoEntity installed = BundleUpdateManager.getLocalVersionInfo(app, BundleUpdateManager.default_module_name);
        System.out.println("stored config: " + (installed == null ? "none, no update" : installed.getJsonStr()));
        System.out.println("sent to JS: " + JsSide.calls);
    }

    private static SSLContext sslContext() throws Exception {
        File keys = new File("target/stub-keys.p12");
        File trust = new File("target/stub-trust.p12");
        File cert = new File("target/stub.cer");
        keys.delete();
        trust.delete();
        cert.delete();
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=updates.example",
                "-ext", "SAN=dns:updates.example,dns:upload-service.example", "-keystore", keys.getPath());
        keytool("-exportcert", "-alias", "stub", "-keystore", keys.getPath(), "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-keystore", trust.getPath());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(keys, PASSWORD), PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        return ssl;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-storepass", "changeit"));
        command.addAll(List.of(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + command);
        }
    }
}

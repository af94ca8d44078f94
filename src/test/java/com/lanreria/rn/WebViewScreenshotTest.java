/*
 * Drives the WebViewScreenshot native module in an app run by Robolectric: setUp puts a screen
 * that ParseImageColor reads as "realtime" into one web view container, names that container to
 * RNWebViewScreenshot and waits for layout. Each test captures with a promise that completes a
 * future, waits on it, then checks the resolved JSON and the upload that StubServer stored in the
 * temporary folder.
 */
package com.lanreria.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanreria.MainActivity;
import com.lanreria.TestApp;
import com.lanreria.stubs.JsSide;
import com.lanreria.stubs.StubServer;
import com.lanreria.utils.AliossUtils;
import com.lanreria.utils.ParseImageColor;
import com.lanreria.utils.ParseImageColorTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

/** Screens of 804x1568, the size ParseImageColor's boxes are drawn for. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w804dp-h1568dp-mdpi")
public class WebViewScreenshotTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private MainActivity activity;
    private RNWebViewContainer page;
    private WebViewScreenshotManager module;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(folder.getRoot().toPath(), 0, null);
        // Points the upload helper at the test server; the OCR test expects its upload at
        // oss/1.jpg there.
        AliossUtils.getInstance().apiUrl = server.baseUrl;
        File image = folder.newFile("realtime.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Red and blue boxes under a shield are the "realtime" case of ParseImageColorTest, so
            // a faithful capture of this page also reads as "realtime".
            ParseImageColorTest.screen(true, ParseImageColorTest.RED, ParseImageColorTest.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity = TestApp.launch();
        page = TestApp.webView(activity, "url", image.toURI().toString());
        activity.addContentView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A second container at about:blank, so a capture of the wrong web view would come out
        // blank and fail the classification checks.
        TestApp.webView(activity, "url", "about:blank");
        RNWebViewScreenshot.getInstance().setView(page);
        // Waits for layout, before which the web view is 0 px wide.
        TestApp.await(() -> page.getWebView().getWidth() > 0);
        // With JsSide as the JS side, this lookup by name goes to the registry of modules created
        // from the app's packages.
        module = (WebViewScreenshotManager) TestApp.reactContext(activity).getCatalystInstance().getNativeModule("WebViewScreenshot");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static PromiseImpl promise(CompletableFuture<Object> result) {
        // A resolve completes with its first argument and a reject with the marker "rejected", so
        // an assertion can tell the two apart.
        return new PromiseImpl(args -> result.complete(args[0]), args -> result.complete("rejected"));
    }

    private Bitmap decode(String path) throws Exception {
        byte[] jpeg = Files.readAllBytes(new File(folder.getRoot(), path).toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void uploadsTheChosenWebViewToTheSignedUrl() throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        // The signature travels as a query, and the reported url has it dropped:
        // shots/1.jpg?Signature=abc becomes shots/1.jpg.
        module.captureCurrentScreen(server.baseUrl + "shots/1.jpg?Signature=abc", promise(result));
        TestApp.await(result::isDone);
        assertEquals("{\"url\":\"" + server.baseUrl + "shots/1.jpg\",\"action\":\"realtime\"}", result.get());
        Bitmap uploaded = decode("shots/1.jpg");
        assertEquals(page.getWebView().getWidth(), uploaded.getWidth());
        assertEquals(page.getWebView().getHeight(), uploaded.getHeight());
        assertEquals("realtime", ParseImageColor.parseImageColor(uploaded));

        CompletableFuture<Object> unreachable = new CompletableFuture<>();
        // Nothing in this test listens on port 1 of the loopback, so this upload cannot connect.
        module.captureCurrentScreen("http://127.0.0.1:1/shots/2.jpg?Signature=abc", promise(unreachable));
        TestApp.await(unreachable::isDone);
        // A failed upload resolves with an empty string instead of rejecting.
        assertEquals("", unreachable.get());
    }

    @Test
    public void watchesTheScreenAndUploadsItOnEnteringRealtime() throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        module.captureCurrentScreenOCR(promise(result));
        TestApp.await(result::isDone);
        // Before resolving, the module emits kOCRNotification with the action "realtiming", which
        // JsSide keeps as the last call named emit.
        assertEquals("[kOCRNotification, {\"url\":\"\",\"action\":\"realtiming\",\"event\":\"realtiming\"}]",
                JsSide.last("emit").args.toString());
        JsonObject json = JsonParser.parseString((String) result.get()).getAsJsonObject();
        assertEquals(server.baseUrl + "oss/1.jpg", json.get("url").getAsString());
        assertEquals("realtime", json.get("action").getAsString());
        assertTrue(json.has("captureStart") && json.has("captureEnd") && json.has("uploadStart") && json.has("uploadEnd"));
        assertEquals("realtime", ParseImageColor.parseImageColor(decode("oss/1.jpg")));

        // Turns the shown page into about:blank, which ShadowRendererWebView leaves undrawn, so
        // the next capture is a plain screen.
        TestApp.webViewManager(activity).updateProperties(page, new ReactStylesDiffMap(JavaOnlyMap.of("url", "about:blank")));
        CompletableFuture<Object> plain = new CompletableFuture<>();
        module.captureCurrentScreenOCR(promise(plain));
        TestApp.await(plain::isDone);
        // A screen read as "init" resolves with an empty url and none of the timing fields.
        assertEquals("{\"url\":\"\",\"action\":\"init\"}", plain.get());
    }
}

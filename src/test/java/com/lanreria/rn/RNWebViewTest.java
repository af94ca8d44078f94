package com.lanreria.rn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.JavaOnlyMap;
import com.lanreria.TestApp;
import com.lanreria.stubs.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class RNWebViewTest {
    @Test
    public void loadsThePageAndSendsItsMessagesAndLoadsToJs() throws Exception {
        RNWebViewContainer container = TestApp.webView(TestApp.launch(), "url", "https://lanreria.example/page",
                "userAgent", "LanreRia-UA", "messageHandlerName", "bridge", "injectionScript", "window.ready = 1;");
        RNWebView webView = container.getWebView();
        ShadowWebView page = shadowOf(webView);
        assertEquals("https://lanreria.example/page", page.getLastLoadedUrl());
        assertEquals("LanreRia-UA", webView.getSettings().getUserAgentString());

        Object bridge = page.getJavascriptInterface("bridge");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, "hello");
        assertEquals("RCTEventEmitter.receiveEvent[" + container.getId() + ", onMessage, " + JavaOnlyMap.of("name", "bridge", "body", "hello") + "]",
                JsSide.last("receiveEvent").toString());

        WebViewClient client = page.getWebViewClient();
        client.onPageFinished(webView, "https://lanreria.example/page");
        assertEquals("[" + container.getId() + ", onLoad, " + JavaOnlyMap.of("url", "https://lanreria.example/page") + "]",
                JsSide.last("receiveEvent").args.toString());
        assertEquals("window.ready = 1;", page.getLastEvaluatedJavascript());

        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("https://lanreria.example/page"));
        client.onReceivedError(webView, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        JavaOnlyMap failed = (JavaOnlyMap) JsSide.last("receiveEvent").args.get(2);
        assertEquals(JavaOnlyMap.of("url", "https://lanreria.example/page", "failed", true, "error", "net::ERR_NAME_NOT_RESOLVED"), failed);
    }

    @Test
    public void loadsHtmlAsData() {
        RNWebViewContainer container = TestApp.webView(TestApp.launch(), "url", "  <html><body>hi</body></html>");
        assertEquals("  <html><body>hi</body></html>", shadowOf(container.getWebView()).getLastLoadDataWithBaseURL().data);
    }
}

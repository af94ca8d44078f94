/*
 * Wraps one RNWebView in a FrameLayout that it fills completely, so React Native manages the
 * container while every prop setter is forwarded to the inner WebView.
 */
package com.lanreria.rn;

import android.widget.FrameLayout;

import com.facebook.react.uimanager.ThemedReactContext;

public class RNWebViewContainer extends FrameLayout {
    private RNWebView webView;

    public RNWebViewContainer(ThemedReactContext context) {
        super(context);
        webView = new RNWebView(context, null);
        webView.setReactContext(context);

        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        addView(webView, params);
    }

    @Override
    public void setId(int id) {
        // The id is copied to the WebView because its events use its own getId() as the target
        // tag; without this, JS would not receive them.
        super.setId(id);
        // WebView 的事件按 RN 视图的 tag 发给 JS
        webView.setId(id);
    }

    public void setUserAgent(String userAgent) {
        webView.setCustomUserAgent(userAgent);
    }

    public void setUrl(String urlOrHtml) {
        webView.loadUrlOrHtml(urlOrHtml);
    }

    public void setMessageHandlerName(String name) {
        webView.setMessageHandlerName(name);
    }

    public void setInjectionScript(String script) {
        webView.setInjectionScript(script);
    }

    public RNWebView getWebView() {
        return webView;
    }
}

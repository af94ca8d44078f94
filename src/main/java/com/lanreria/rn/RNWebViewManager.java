/*
 * Registers the native view "RNWebView" with React Native, creating one container per JS component
 * and routing the userAgent, url, messageHandlerName and injectionScript props to it.
 */
package com.lanreria.rn;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RNWebViewManager extends SimpleViewManager<RNWebViewContainer> {
    @Override
    public String getName() {
        return "RNWebView";
    }

    @Override
    public RNWebViewContainer createViewInstance(ThemedReactContext context) {
        return new RNWebViewContainer(context);
    }

    @ReactProp(name = "userAgent")
    public void setUserAgent(RNWebViewContainer view, String userAgent) {
        view.setUserAgent(userAgent);
    }

    @ReactProp(name = "url")
    public void setUrl(RNWebViewContainer view, String url) {
        // Each change of url loads immediately; a null or empty value leaves the current page as
        // is.
        view.setUrl(url);
    }

    @ReactProp(name = "messageHandlerName")
    public void setMessageHandlerName(RNWebViewContainer view, String name) {
        view.setMessageHandlerName(name);
    }

    @ReactProp(name = "injectionScript")
    public void setInjectionScript(RNWebViewContainer view, String script) {
        // A new script only takes effect at the next page finish.
        view.setInjectionScript(script);
    }
}

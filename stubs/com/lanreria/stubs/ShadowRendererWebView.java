package com.lanreria.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the web renderer (Chromium is absent): a WebView gets View's own layout size, and a
 * loaded page that is an image (PNG or JPEG, by file or http URL) is drawn scaled to the view.
 * Nothing else is rendered.
 */
@Implements(WebView.class)
public class ShadowRendererWebView extends ShadowWebView {
    @RealObject
    private WebView webView;
    private String pageUrl;
    private Bitmap pageImage;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // WebView is a ViewGroup, which skips onDraw by default, so without this the image is
        // never painted.
        webView.setWillNotDraw(false);
        return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        webView.invalidate();
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        String url = getLastLoadedUrl();
        // Fetched and decoded once per new URL; a failed or non-image load stays blank until the
        // URL changes.
        if (url != null && !url.equals(pageUrl)) {
            pageUrl = url;
            try (InputStream in = new URL(url).openStream()) {
                pageImage = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                pageImage = null;
            }
        }
        if (url != null && pageImage != null) {
            canvas.drawBitmap(pageImage, null, new Rect(0, 0, webView.getWidth(), webView.getHeight()), null);
        }
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}

/*
 * Screenshots the current WebView with PixelCopy and either uploads the image or classifies it,
 * all through one process-wide instance. captureWebView is the base step. captureCurrentScreen
 * uploads the shot to a signed URL. captureCurrentScreenOCR asks ParseImageColor for an action
 * string; when it newly becomes "realtime", it posts a KOCRNotification and recaptures 200 ms
 * later in delayCapture to upload. Results come back as JSON strings, or "" on failure. The
 * activity and webView fields must be set before any capture, and isProcessing and currentAction
 * carry state from one call to the next.
 */
package com.lanreria.rn;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanreria.hotUpdate.entity.KOCRNotification;
import com.lanreria.utils.AliossUtils;
import com.lanreria.utils.ParseImageColor;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class RNWebViewScreenshot {
    private static volatile RNWebViewScreenshot instance;
    /**
     * Its window is the PixelCopy source, so it must be set before any capture.
     */
    public Activity activity;
    private View view;

    private Size screenSize = new Size(0,0);
    private Size viewSize = new Size(0,0);

    private boolean isProcessing = false;
    /**
     * Starts empty, so the first "realtime" result counts as a change.
     */
    private String currentAction = "";

    private RNWebViewScreenshot() {
    }

    public void setViewSize(Size size) {
        viewSize = size;
    }

    public void initScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // 转换为dp单位 (dp = 像素 / density)
        float widthDp = metrics.widthPixels / metrics.density;
        // Both sizes are truncated to whole dp; for example 1080 x 2340 px at density 2.75 gives
        // 392.7 x 850.9, stored as 392 x 850.
        float heightDp = metrics.heightPixels / metrics.density;
        screenSize = new Size((int)widthDp, (int)heightDp);
    }

    public Size getScreenSize() {
        return screenSize;
    }

    public static RNWebViewScreenshot getInstance() {
        // Double-checked locking: the volatile field lets the unlocked check skip the lock once
        // the instance exists.
        if (instance == null) {
            synchronized (RNWebViewScreenshot.class) {
                if (instance == null) {
                    instance = new RNWebViewScreenshot();
                }
            }
        }
        return instance;
    }

    public void setView(View view) {
        this.view = view;
        WebView found = view instanceof WebView ? (WebView) view
                : view instanceof ViewGroup ? findWebView((ViewGroup) view) : null;
        // When no WebView is found under the view, the previously set webView is kept.
        if (found != null) {
            webView = found;
        }
    }

    public String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
    }

    /**
     * Assigned by the RNWebView constructor and by setView; null until one of them runs.
     */
    public WebView webView;

    private WebView findWebView(ViewGroup viewGroup) {
        // Depth-first search in child index order; the first WebView found wins.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof WebView) {
                return (WebView) child;
            } else if (child instanceof ViewGroup) {
                WebView webView = findWebView((ViewGroup) child);
                if (webView != null) {
                    return webView;
                }
            }
        }
        return null;
    }

    /**
     * 截取View并转换为Bitmap
     */
    public void captureWebView(CaptureCallback callback) {
        int width = webView.getWidth();
        int height = webView.getHeight();

        // Before layout the view has size 0, so the error is reported at once, without PixelCopy.
        if (width == 0 || height == 0) {
            callback.onError("WebView size is 0");
            return;
        }

        // 创建Bitmap
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // 获取WebView在窗口中的位置
        int[] location = new int[2];
        // Window coordinates match the Window passed to PixelCopy, so the rect covers just the
        // WebView; at (0, 210) with size 1080 x 1920 it is (0, 210, 1080, 2130).
        webView.getLocationInWindow(location);

        // 使用PixelCopy进行异步截图
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Rect sourceRect = new Rect(
                    location[0],
                    location[1],
                    location[0] + width,
                    location[1] + height
            );

            // 需要从Activity获取Window
            if (activity.getWindow().getDecorView().isAttachedToWindow()) {
                // The listener runs on the main looper through the Handler, so every callback
                // below fires on the main thread.
                PixelCopy.request(
                    activity.getWindow(),
                    sourceRect,
                    bitmap,
                    copyResult -> {
                        if (copyResult == PixelCopy.SUCCESS) {
                            // With scale 1.0 the size is unchanged: 1080 x 1920 stays 1080 x 1920.
                            float scale = 1.0f;
                            int scaledWidth = Math.round(width * scale);
                            int scaledHeight = Math.round(height * scale);

                            // 缩放Bitmap
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                                    bitmap, scaledWidth, scaledHeight, true);

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // The image is JPEG-encoded at quality 60 and decoded again, so the
                            // bitmap handed on carries that compression loss.
                            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                            byte[] imageBytes = baos.toByteArray();
                            Bitmap compressedBitmap = BitmapFactory.decodeByteArray(
                                    imageBytes, 0, imageBytes.length);

                            // The source bitmaps are recycled only after onScreenshot returns, and
                            // the callback gets the separately decoded bitmap.
                            callback.onScreenshot(compressedBitmap);

                            // 回收原始bitmap
                            bitmap.recycle();
                            if (scaledBitmap != compressedBitmap) {
                                scaledBitmap.recycle();
                            }
                        } else {
                            callback.onError("PixelCopy failed with code: " + copyResult);
                        }
                    },
                        new Handler(Looper.getMainLooper())
                );
            } else {
                callback.onError("PixelCopy not supported on this Android version");
            }
        } else {
            // PixelCopy with a Window needs API 26 (O) or newer.
            callback.onError("PixelCopy not supported on this Android version");
        }
    }

    public interface CaptureCallback {
        void onScreenshot(Bitmap bitmap);
        void onError(String error);
    }

    public String removeQueryParamsSimple(String url) {
        // Everything from the first '?' is dropped: "a.jpg?sig=1" becomes "a.jpg"; a URL without
        // '?' is returned unchanged.
        int index = url.indexOf('?');
        if (index != -1) {
            return url.substring(0, index);
        }
        return url;
    }

    public void captureCurrentScreen(String signedUrl, ScreenshotCallBack callBack) {
        captureWebView(new CaptureCallback() {
            @Override
            public void onScreenshot(Bitmap bitmap) {
                // The shot is uploaded to the given signed URL; on success JS gets its address
                // without the query, always with action "realtime".
                AliossUtils.getInstance().uploadBitmap(bitmap, signedUrl, new AliossUtils.UploadCallback() {
                    @Override
                    public void onSuccess() {
                        callBack.onCallback("{\"url\":\"" + removeQueryParamsSimple(signedUrl) + "\",\"action\":\"realtime\"}");
                    }

                    @Override
                    public void onError(Exception e) {
                        // Upload failure and capture failure both report an empty string.
                        callBack.onCallback("");
                    }
                });
            }

            @Override
            public void onError(String error) {
                callBack.onCallback("");
            }
        });
    }
    private void delayCapture(String startTime, ScreenshotCallBack callback) {
        // The recapture runs 200 ms later on the main thread, so it classifies a fresh frame
        // rather than the one that triggered it.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            captureWebView(new CaptureCallback() {
                @Override
                public void onScreenshot(Bitmap bitmap) {
                    String action = ParseImageColor.parseImageColor(bitmap);
                    
                    Log.d("RNH5", "action:" + action);
                    
                    if (action.equalsIgnoreCase("realtime")) {
                        // Both stamps are taken back to back just before the upload starts.
                        String uploadStartTime = getCurrentTime();
                        String captureEndTime = getCurrentTime();
                        float compressionRatio = 1.0f;
                        
                        // 上传截图到阿里云OSS
                        AliossUtils.getInstance().uploadImage(bitmap, compressionRatio, new AliossUtils.UploadResult() {
                            @Override
                            public void onSuccess(String accessURL) {
                                String uploadEndTime = getCurrentTime();
                                // 构建JSON结果字符串
                                String result = "{\"url\":\"" + removeQueryParamsSimple(accessURL) + "\"," +
                                              "\"action\":\"realtime\"," +
                                              "\"captureStart\":\"" + startTime + "\"," +
                                              "\"captureEnd\":\"" + captureEndTime + "\"," +
                                              "\"uploadStart\":\"" + uploadStartTime + "\"," +
                                              "\"uploadEnd\":\"" + uploadEndTime + "\"}";
                                // On this path isProcessing is cleared after the callback; on the
                                // other paths it is cleared before.
                                callback.onCallback(result);
                                isProcessing = false;
                            }
                            
                            @Override
                            public void onError(Exception e) {
                                isProcessing = false;
                                // 构建错误信息JSON字符串
                                String result = "{\"url\":\"\"," +
                                              "\"action\":\"" + action + "\"," +
                                              "\"error\":" + JSONObject.quote(e.getMessage()) + "}";
                                // The error text in result was escaped into a quoted JSON string
                                // by JSONObject.quote.
                                callback.onCallback(result);
                            }
                        });
                    } else {
                        // If the recapture is no longer "realtime", its action is reported without
                        // an upload.
                        isProcessing = false;
                        // 构建不是实时操作的JSON字符串
                        String result = "{\"url\":\"\"," +
                                      "\"action\":\"" + action + "\"}";
                        callback.onCallback(result);
                    }
                }
                
                @Override
                public void onError(String error) {
                    isProcessing = false;
                    callback.onCallback("");
                }
            });
        }, 200);
    }
    
    public void captureCurrentScreenOCR(ScreenshotCallBack callBack) {
        // Below API 24 (N), and while a capture is in progress, the call returns without ever
        // invoking callBack.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        
        // 如果正在处理，忽略本次截图请求
        if (isProcessing) {
            return;
        }
        
        // Set before the asynchronous capture, so calls that overlap it are dropped until a result
        // path clears the flag.
        isProcessing = true;
        
        // 记录截图开始时间
        String startTime = getCurrentTime();
        
        captureWebView(new CaptureCallback() {
            @Override
            public void onScreenshot(Bitmap bitmap) {
                String action = ParseImageColor.parseImageColor(bitmap);
                // Only a change into "realtime" triggers the recapture: with currentAction "" and
                // result "realtime" it runs, but a second "realtime" in a row goes to the else
                // branch.
                if (action.equalsIgnoreCase("realtime") && !currentAction.equalsIgnoreCase(action)) {
                    KOCRNotification notification = new KOCRNotification();
                    String nativeJson = "{\"url\":\"\"," + "\"action\":\"realtiming\"," + "\"event\":\"realtiming\"}";
                    notification.setJson(nativeJson);
                    // Native listeners on the default EventBus hear "realtiming" before the
                    // delayed recapture begins.
                    EventBus.getDefault().post(notification);
                    // 延迟200毫秒后再次截图
                    delayCapture(startTime, callBack);
                } else {
                    isProcessing = false;
                    // 构建不是实时操作的JSON字符串
                    String result = "{\"url\":\"\"," +
                                    "\"action\":\"" + action + "\"}";
                    callBack.onCallback(result);
                }
                // Updated after the branch, so the test above always compares against the previous
                // result.
                currentAction = action;
            }
            
            @Override
            public void onError(String error) {
                isProcessing = false;
                callBack.onCallback("");
            }
        });
    }

    public interface ScreenshotCallBack {
        void onCallback(String message);
    }

    /**
     * 确保Bitmap的宽高至少为指定值
     * @param bitmap 原始Bitmap
     * @param targetWidth 期望宽度
     * @param targetHeight 期望高度
     * @return 处理后的Bitmap
     */
    public Bitmap ensureBitmapHeight(Bitmap bitmap, int targetWidth, int targetHeight) {
        int currentWidth = bitmap.getWidth();
        int currentHeight = bitmap.getHeight();

        // 如果宽度和高度都达到要求，直接返回
        if (currentWidth >= targetWidth && currentHeight >= targetHeight) {
            return bitmap;
        }

        // 创建新的 Bitmap
        Bitmap newBitmap = Bitmap.createBitmap(
                targetWidth,
                targetHeight,
                Bitmap.Config.ARGB_8888
        );

        // 使用 Canvas 绘制
        Canvas canvas = new Canvas(newBitmap);
        // The original is drawn at the top-left of a target-size bitmap, so a short side leaves
        // transparent space and a longer side is cut: 1080 x 500 into 1080 x 800 keeps rows 0 to
        // 499 and leaves rows 500 to 799 transparent.
        canvas.drawBitmap(bitmap, 0, 0, null);

        return newBitmap;
    }
}

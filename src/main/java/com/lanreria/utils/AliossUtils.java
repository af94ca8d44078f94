/*
 * Uploads Bitmaps over HTTP through one shared OkHttp client and reports results through callbacks
 * that run on OkHttp's background threads. uploadBitmap JPEG-encodes at quality 80 and PUTs the
 * raw bytes to a URL the caller supplies. uploadImage JPEG-encodes, gzips and Base64-encodes the
 * image, posts it as JSON to apiUrl plus ossDeal/uploadImageByBase64, and extracts full_url from
 * the reply text. The lazily built singleton holds apiUrl, which callers may reassign because the
 * field is public.
 */
package com.lanreria.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AliossUtils {
    /**
     * One client serves every call, so its connection pool and dispatcher threads are reused
     * across uploads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
    private static volatile AliossUtils instance = null;
    public String apiUrl;
    public boolean isBase64;
    /**
     * Double-checked locking: the second null check inside the lock stops two threads that both
     * saw null from building two instances.
     */
    public static AliossUtils getInstance() {
        if (instance == null) {
            synchronized (AliossUtils.class) {
                if (instance == null) {
                    instance = new AliossUtils();
                    instance.apiUrl = "https://upload-service.example/";
                    instance.isBase64 = true;
                }
            }
        }
        return instance;
    }

    public interface UploadCallback {
        void onSuccess();
        void onError(Exception e);
    }

    /**
     * 流程：本地Bitmap → 压缩 → RequestBody → OkHttp上传
     */
    public void uploadBitmap(Bitmap bitmap, String uploadUrl, UploadCallback callback) {
        // 1. 压缩Bitmap为JPEG
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG quality uses Android's 0 to 100 scale, here 80, and the whole encoded image is held
        // in memory before it is sent.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream); // 80质量
        byte[] imageData = stream.toByteArray();

        // 2. 创建RequestBody
        RequestBody requestBody = RequestBody.create(imageData, MEDIA_TYPE_JPEG);

        // 3. 构建请求
        Request request = new Request.Builder()
                .url(uploadUrl)
                .put(requestBody)
                .build();

        // 4. 异步提交
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on an OkHttp worker thread, not the caller's thread, and covers only
                // connection and I/O failures; HTTP error statuses arrive in onResponse instead.
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any status outside 200 to 299 becomes an error carrying the code; for example, a
                // 403 reply gives "Upload failed: 403".
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onError(new Exception("Upload failed: " + response.code()));
                }
                // Closing releases the connection back to the pool; the body is never read on this
                // path.
                response.close();
            }
        });
    }

    public interface UploadResult {
        void onSuccess(String url);
        void onError(Exception e);
    }

    /**
     * 主上传方法（压缩→GZIP→Base64→OkHttp上传）
     * @param bitmap    原始图片Bitmap
     * @param quality   压缩质量（0-1，乘以100后作为JPEG质量）
     * @param result    上传结果回调接口
     */
    public void uploadImage(Bitmap bitmap, float quality, UploadResult result) {
        // A null Bitmap is reported through the callback rather than thrown; with a null callback
        // as well, the call simply does nothing.
        if (bitmap == null) {
            if (result != null) {
                result.onError(new IllegalArgumentException("Bitmap is null"));
            }
            return;
        }

        try {
            // 1. 将Bitmap转换为byte数组
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // quality is a fraction that is truncated after scaling: 0.85 becomes JPEG quality 85,
            // and 0.999 becomes 99.
            bitmap.compress(Bitmap.CompressFormat.JPEG, (int)(quality * 100), baos);
            byte[] compressedData = baos.toByteArray();

            // 2. GZIP压缩
            byte[] gzipData = gzip(compressedData);

            // 3. Base64编码
            String encodedData = Base64.encodeToString(gzipData, Base64.NO_WRAP);

            // 4. 构建请求
            // Base64 with NO_WRAP emits no newlines, quotes or backslashes, so it can be spliced
            // into the JSON literal without escaping. The body is {"image_body":"<base64 of
            // gzipped JPEG>"}.
            RequestBody body = RequestBody.create(
                    "{\"image_body\":\"" + encodedData + "\"}",
                    MediaType.parse("application/json; charset=utf-8")
            );

            // The path is appended with no separator, so apiUrl is expected to end in "/", as the
            // default does.
            Request request = new Request.Builder()
                    .url(this.apiUrl + "ossDeal/uploadImageByBase64")
                    .post(body)
                    .build();

            // 5. 异步执行请求
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (result != null) {
                        result.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx reply is reported using the Response's toString, which includes
                    // the status code and the URL.
                    if (!response.isSuccessful()) {
                        if (result != null) {
                            result.onError(new IOException("Unexpected code " + response));
                        }
                        response.close();
                        return;
                    }

                    // string() reads the whole body and closes it, which releases the response on
                    // the success path.
                    String json = response.body().string();
                    String url = parseUrlFromResponse(json);

                    // A missing or empty full_url counts as a failure, and the raw JSON text is
                    // placed in the error message.
                    if (url != null && url.length() > 0) {
                        if (result != null) {
                            result.onSuccess(url);
                        }
                    } else {
                        if (result != null) {
                            result.onError(new Exception("uploadImageByBase64Error: " + json));
                        }
                    }
                }
            });

        } catch (Exception e) {
            // Catches failures raised while encoding or building the request, such as a malformed
            // URL; failures of the network call itself arrive through the Callback instead.
            if (result != null) {
                result.onError(e);
            }
        }
    }

    /**
     * GZIP压缩
     */
    private byte[] gzip(byte[] data) throws IOException {
        // Closing the GZIP stream is what writes the trailer, so reading bos before close would
        // give truncated data.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(data);
        gzip.close();
        return bos.toByteArray();
    }

    /**
     * 从响应中解析 full_url 的值
     */
    private String parseUrlFromResponse(String json) {
        // 简易解析：跳过 full_url":" 后取到下一个引号为止
        if (json.contains("full_url")) {
            int start = json.indexOf("full_url") + 11;
            int end = json.indexOf("\"", start);
            // The test end > start also rejects an empty value and a missing closing quote, where
            // indexOf returns -1.
            return end > start ? json.substring(start, end) : null;
        }
        return null;
    }

}

/*
 * Downloads an SVG from a URL on a background thread, renders it into a white square with a
 * margin, and decodes it with ZXing's MultiFormatReader. The AsyncTask delivers either the decoded
 * text or the caught exception to DecodeCallback on the main thread, in onPostExecute. Each call
 * opens a new connection and starts a new task.
 */
package com.lanreria.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;

import com.caverock.androidsvg.SVG;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class QRCodeSvgHandler {

    /**
     * 下载SVG并解码
     *
     * @param svgUrl   SVG文件的URL
     * @param callback 解码结果回调
     */
    public static void downloadAndDecodeSvg(final Context context, final String svgUrl, final DecodeCallback callback) {
        // CUPCAKE is API level 3, the level that introduced AsyncTask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) { // API 1.5 以上
            AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
                // Carries the exception from doInBackground to onPostExecute, which reports it
                // when the result is null.
                Exception ex;
                @Override
                protected String doInBackground(Void... voids) {
                    try {
                        // 1. 下载SVG文件

                        URL url = new URL(svgUrl);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        // Connect and read timeouts are 10 seconds each; a stall past either
                        // throws SocketTimeoutException, which the catch below handles.
                        connection.setConnectTimeout(10000); // 设置10秒超时
                        connection.setReadTimeout(10000);    // 设置10秒超时
                        connection.setDoInput(true);
                        connection.connect();

                        // 2. 解析SVG
                        SVG svg = SVG.getFromInputStream(connection.getInputStream());

                        // 3. 将SVG渲染为Bitmap, 添加白色背景和20px边距
                        int quiet_zone = 20;
                        // The SVG is drawn at 512 pixels and placed on a 552-pixel white square,
                        // leaving a 20-pixel quiet zone on each side.
                        int size = 512;
                        int bitmapWidth = size + 2 * quiet_zone;
                        int bitmapHeight = size + 2 * quiet_zone;
                        Bitmap finalBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                        Canvas finalCanvas = new Canvas(finalBitmap);
                        // The white fill matters because transparent ARGB_8888 pixels have 0 in
                        // every colour channel, which reads as black to the luminance source and
                        // would erase the code's contrast.
                        finalCanvas.drawColor(Color.WHITE); // 填充白色背景

                        // 渲染原始SVG到内部画布
                        Bitmap qrBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                        Canvas qrCanvas = new Canvas(qrBitmap);
                        // Setting the document size makes the SVG scale to fill the 512-pixel
                        // canvas instead of using its own declared size.
                        svg.setDocumentWidth(size);
                        svg.setDocumentHeight(size);
                        svg.renderToCanvas(qrCanvas);

                        // 将二维码绘制到带边距的画布中央
                        finalCanvas.drawBitmap(qrBitmap, quiet_zone, quiet_zone, null);

                        // 4. 将Bitmap转换为二进制位图
                        int[] pixels = new int[finalBitmap.getWidth() * finalBitmap.getHeight()];
                        finalBitmap.getPixels(pixels, 0, finalBitmap.getWidth(), 0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
                        RGBLuminanceSource source = new RGBLuminanceSource(finalBitmap.getWidth(), finalBitmap.getHeight(), pixels);
                        // HybridBinarizer thresholds each local block separately, which copes
                        // better with uneven shading than a single global threshold.
                        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

                        // 5. 使用ZXing解码
                        Map<DecodeHintType, Object> hints = new HashMap<>();
                        // TRY_HARDER trades speed for accuracy, and because this runs off the main
                        // thread, the extra time does not block the UI.
                        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

                        // decode throws NotFoundException when no code is found; the catch turns
                        // that into a null result with ex set.
                        Result result = new MultiFormatReader().decode(binaryBitmap, hints);

                        return result.getText();
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.ex = e;
                    }
                    // A null result tells onPostExecute to pass ex to onFailure.
                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    // Runs on the main thread, so the callbacks may touch views directly.
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFailure(ex);
                    }
                }
            };
            // 开始异步任务
            asyncTask.execute();
        }
    }

    /**
     * 解码结果回调接口
     */
    public interface DecodeCallback {
        void onSuccess(String result);
        void onFailure(Exception e);
    }
}

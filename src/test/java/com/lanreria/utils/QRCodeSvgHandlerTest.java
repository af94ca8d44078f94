/*
 * Checks QRCodeSvgHandler.downloadAndDecodeSvg end to end: the test draws a QR code as SVG, serves
 * it from a StubServer, and expects the callback to receive the encoded text, or onFailure for a
 * file the server lacks.
 */
package com.lanreria.utils;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanreria.TestApp;
import com.lanreria.stubs.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeSvgHandlerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String decode(String url) throws Exception {
        // Turns the callback into a future; a failure becomes "failure " plus the exception's
        // simple name, so a test asserts its type as a string.
        CompletableFuture<String> result = new CompletableFuture<>();
        QRCodeSvgHandler.downloadAndDecodeSvg(RuntimeEnvironment.getApplication(), url, new QRCodeSvgHandler.DecodeCallback() {
            @Override
            public void onSuccess(String text) {
                result.complete(text);
            }

            @Override
            public void onFailure(Exception e) {
                result.complete("failure " + e.getClass().getSimpleName());
            }
        });
        // The callback may complete the future after downloadAndDecodeSvg returns, so the result
        // is awaited.
        TestApp.await(result::isDone);
        return result.get();
    }

    @Test
    public void decodesTheQrCodeOfADownloadedSvgOrFails() throws Exception {
        // A requested size of 0 by 0 makes ZXing return its smallest matrix, one cell per module
        // with the quiet zone included.
        BitMatrix code = new QRCodeWriter().encode("https://lanreria.example/invite/42", BarcodeFormat.QR_CODE, 0, 0);
        // The viewBox equals the matrix size, so each 1x1 rect below covers exactly one dark cell,
        // and light cells draw nothing.
        StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 "
                + code.getWidth() + " " + code.getHeight() + "\">");
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    svg.append("<rect x=\"").append(x).append("\" y=\"").append(y).append("\" width=\"1\" height=\"1\"/>");
                }
            }
        }
        Files.write(folder.newFile("invite.svg").toPath(), svg.append("</svg>").toString().getBytes());
        StubServer server = new StubServer(folder.getRoot().toPath(), 0, null);
        try {
            assertEquals("https://lanreria.example/invite/42", decode(server.baseUrl + "invite.svg"));
            assertEquals("failure FileNotFoundException", decode(server.baseUrl + "missing.svg"));
        } finally {
            // Stopped even when an assertion fails.
            server.stop();
        }
    }
}

/*
 * Keeps JS bundle packages under the app's files/rn folder. The path helpers build files/rn and
 * files/rn/<module>, and downloadFile saves a URL to files/rn/download.zip. processRnPackage
 * unpacks a zip into a sibling staging folder before swapping it in as the module folder. The read
 * and write helpers handle UTF-8 text files under the same tree.
 */
package com.lanreria.hotUpdate;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * RN 离线包的文件操作
 */
public class RNFileUtils {
    private static final String rn_folder_name = "rn";
    private static final String download_file_name = "download.zip";

    /**
     * RN 离线包根目录：files/rn
     */
    public static String getRNCodePath(Context context) {
        return appendPathComponent(context.getFilesDir().getAbsolutePath(), rn_folder_name);
    }

    /**
     * 模块目录：files/rn/模块名
     */
    public static String getPackageFolderPath(Context context, String moduleName) {
        return appendPathComponent(getRNCodePath(context), moduleName);
    }

    public static String appendPathComponent(String basePath, String appendPathComponent) {
        return new File(basePath, appendPathComponent).getAbsolutePath();
    }

    /**
     * @return 文件内容，文件不存在或读取失败时为 null
     */
    public static String readFileToString(String filePath) {
        try {
            return new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeStringToFile(String content, String filePath) throws IOException {
        File file = new File(filePath);
        // Parent folders are created first, and an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 下载文件到 RN 目录
     *
     * @return 下载的文件路径，失败时为 ""
     */
    public static String downloadFile(Context context, String fileUrl) {
        // Every download goes to the same file, so a new download replaces the previous one.
        File file = new File(getRNCodePath(context), download_file_name);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
            connection.setUseCaches(false);
            // Any final status other than 200 returns "" before any file or folder is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Network and file errors are printed and also end in "", so callers must test for an
            // empty path, not null.
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 用 zip 包的内容替换模块目录
     *
     * @return 是否解压成功
     */
    public static boolean processRnPackage(Context context, String moduleName, String zipPath) {
        File folder = new File(getPackageFolderPath(context, moduleName));
        // Unpacking into files/rn/<module>.unzip leaves the live module folder untouched until
        // every entry has been written.
        File unzipped = new File(folder.getPath() + ".unzip");
        // Clears leftovers of an earlier run that stopped before the rename.
        deleteFile(unzipped);
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(unzipped, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A broken or unreadable zip removes the partial staging folder and leaves the old
            // module folder in place.
            deleteFile(unzipped);
            return false;
        }
        // The old module folder is removed first so the staging folder can be renamed onto its
        // path; the result of renameTo is the method's result.
        deleteFile(folder);
        return unzipped.renameTo(folder);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
    }

    private static void deleteFile(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children are deleted first because a folder must be empty to be deleted, and failed
        // deletions are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}

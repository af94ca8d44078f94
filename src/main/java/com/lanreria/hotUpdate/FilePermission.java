/*
 * Opens the system settings page where the user grants this package access to all files.
 */
package com.lanreria.hotUpdate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class FilePermission {
    public static void request(Context context) {
        // 跳转到所有文件访问权限的设置页
        Uri uri = Uri.parse("package:com.lanreria");
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
        // Needed so the activity can start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

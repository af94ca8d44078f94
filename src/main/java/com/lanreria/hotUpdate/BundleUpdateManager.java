/*
 * Decides whether a newer React Native bundle must be downloaded and installed, and reports which
 * bundle path to load through a callback. checkUpdate asks getVersionInfo for the remote version
 * config; getVersionInfo fetches it on a new thread and falls back to a cached copy. checkUpdate
 * then compares that config with the version bundled in assets and with the version recorded for
 * the installed module. When both are older, it downloads the zip, hands it to
 * RNFileUtils.processRnPackage, records the new config and drops cached hosts. Every outcome names
 * a bundle path, falling back to the assets bundle when no downloaded one exists.
 */
package com.lanreria.hotUpdate;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lanreria.hotUpdate.callBack.ICheckVersionInfoCallback;
import com.lanreria.hotUpdate.callBack.IUpdateRNBundleCallBack;
import com.lanreria.hotUpdate.entity.VersionInfoEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class BundleUpdateManager {

    private static final String version_config_url = "https://updates.example/app/rn/rn-version.json";
    private static final String version_config_test_url = "https://updates.example/app/rn-test/rn-version.json";

    /**
     * The same file name is used for two copies: the last fetched remote config at the root of the
     * RN code path, and the per-module record written only after a package is installed.
     */
    private static final String version_config_file_name = "online-config.json";


    /**
     * Returned whenever no downloaded bundle exists, so callers load the bundle shipped in assets.
     */
    public static final String default_bundle_url = "assets://index.android.bundle";
    public static final String default_bundle_name = "index.android.bundle";
    /**
     * Used when a module name is unknown, such as when no version info could be obtained at all.
     */
    public static final String default_module_name = "LanreRia";


    /**
     * 检测最新版本，有则更新
     *
     * @param context          上下文
     * @param isUpdateBundle   是否解压更新离线包（不更新时仅下载）
     * @param updateRNCallBack 回调
     */
    public static void checkUpdate(final Context context, final Boolean isUpdateBundle, final IUpdateRNBundleCallBack updateRNCallBack) {
        // Everything below, including the download and unpacking, runs on the thread started by
        // getVersionInfo, never on the caller's thread.
        getVersionInfo(context, new ICheckVersionInfoCallback() {
            @Override
            public void success(VersionInfoEntity newVersionInfo) {
                // Written only after a successful unpack, so a failed install keeps the old record
                // and the next check tries again.
                String versionFilePath = RNFileUtils.getPackageFolderPath(context, newVersionInfo.getModuleName()) + "/" + version_config_file_name;
                VersionInfoEntity currentInfo = getLocalVersionInfo(context, newVersionInfo.getModuleName());
                VersionInfoEntity currentInfoFirst = getAssetsVersionInfo(context);
                // Versions are compared with assets as decimal longs: assets "12" and remote "11"
                // report the assets bundle with no download. A non-numeric version throws
                // NumberFormatException, which the catch below turns into a failure.
                try {
                    //1、拿到最新版本和当前版本进行比对
                    if (currentInfoFirst != null && Long.parseLong(currentInfoFirst.getVersion()) >= Long.parseLong(newVersionInfo.getVersion())) {
                        //assets 内版本不低于最新版本，无需更新
                        if (updateRNCallBack != null) {
                            updateRNCallBack.noUpdate(default_bundle_url, newVersionInfo);
                        }
                        return;
                    }
                    // Against the installed module the check is plain string equality, not
                    // ordering, so any differing remote version, even a lower one, triggers a
                    // download.
                    if (currentInfo != null && newVersionInfo.getVersion().equalsIgnoreCase(currentInfo.getVersion())) {
                        //同版本，无需更新
                        if (updateRNCallBack != null) {
                            updateRNCallBack.noUpdate(getLocalRNFilePath(context, newVersionInfo.getModuleName()), newVersionInfo);
                        }
                        return;
                    }

                    //2、有更新，则全量下载zip包
                    String mPath = RNFileUtils.downloadFile(context, newVersionInfo.getAndroid());
                    // An empty path means the download failed, and the bundle that can currently
                    // be loaded is reported with the failure.
                    if (TextUtils.isEmpty(mPath)) {
                        //zip包下载失败
                        if (updateRNCallBack != null) {
                            updateRNCallBack.fail(getLocalRNFilePath(context, newVersionInfo.getModuleName()), "", newVersionInfo);
                        }
                        return;
                    }

                    //3、不需要更新离线包时，不解压，按失败回调
                    if (isUpdateBundle != null && !isUpdateBundle) {
                        // Only an explicit false skips unpacking, and null is treated like true.
                        // The downloaded file is not removed here, and the caller is told to keep
                        // the existing bundle.
                        if (updateRNCallBack != null) {
                            updateRNCallBack.fail(getLocalRNFilePath(context, newVersionInfo.getModuleName()), "", newVersionInfo);
                        }
                        return;
                    }

                    //4、解压zip包，删除 RN 相关内存缓存对象
                    if (RNFileUtils.processRnPackage(context, newVersionInfo.getModuleName(), mPath)) {

                        //更新成功，配置文件添加到本地
                        RNFileUtils.writeStringToFile(newVersionInfo.getJsonStr(), versionFilePath);
                        // Cached hosts are dropped only on a successful install; every other
                        // branch leaves them untouched.
                        ReactNativeHostManager.removeAllHost();

                        if (updateRNCallBack != null) {
                            updateRNCallBack.success(getLocalRNFilePath(context, newVersionInfo.getModuleName()), newVersionInfo);
                        }
                    } else {
                        if (updateRNCallBack != null) {
                            updateRNCallBack.fail(getLocalRNFilePath(context, newVersionInfo.getModuleName()), "解压失败", newVersionInfo);
                        }
                    }

                } catch (Exception e) {
                    // Any exception in the steps above, including a failed version parse, ends as
                    // a failure with an empty message.
                    e.printStackTrace();
                    if (updateRNCallBack != null) {
                        updateRNCallBack.fail(getLocalRNFilePath(context, newVersionInfo.getModuleName()), "", newVersionInfo);
                    }
                }

            }

            @Override
            public void fail(String errorMsg) {
                if (updateRNCallBack != null) {
                    // With no version info there is no module name, so the default module's path
                    // and an empty entity are reported.
                    updateRNCallBack.fail(getLocalRNFilePath(context, BundleUpdateManager.default_module_name), "", new VersionInfoEntity());
                }
            }
        });
    }


    /**
     * 获取最新的版本信息
     *
     * @param context
     * @param iVersionInfoCallBack
     */
    public static void getVersionInfo(Context context, ICheckVersionInfoCallback iVersionInfoCallBack) {
        // The request and both callbacks run on this new thread, and getVersionInfo itself returns
        // at once.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpUrlConnection = null;
                try {
                    URL url = new URL(version_config_url);
                    httpUrlConnection = (HttpURLConnection) url.openConnection();
                    httpUrlConnection.setRequestMethod("GET");
                    httpUrlConnection.setUseCaches(false);
                    httpUrlConnection.connect();

                    //将得到的数据转换成字符串
                    if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //将返回的输入流转换成字符串
                        InputStream inputStream = httpUrlConnection.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                        StringBuffer sbf = new StringBuffer("");
                        String temp;
                        while ((temp = bufferedReader.readLine()) != null) {
                            sbf.append(temp);
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        // readLine already strips line breaks, so in effect only tabs are removed
                        // before the text is cached and parsed.
                        String jsons = sbf.toString().replaceAll("\n", "").replaceAll("\t", "");

                        //配置文件缓存到本地
                        RNFileUtils.writeStringToFile(jsons, RNFileUtils.appendPathComponent(RNFileUtils.getRNCodePath(context), version_config_file_name));
                        System.out.println("jsons.toString():" + jsons);

                        // The raw text is cached before parsing, so even a body that fails to
                        // parse replaces the previous cached copy.
                        getVersionConfigJSONCallBack(context, jsons, true, null, iVersionInfoCallBack);
                    } else {
                        // A non-200 response passes null, which makes the handler read the cached
                        // copy instead.
                        getVersionConfigJSONCallBack(context, null, false, null, iVersionInfoCallBack);
                    }
                } catch (Exception e) {
                    getVersionConfigJSONCallBack(context, null, false, e, iVersionInfoCallBack);
                } finally {
                    if (httpUrlConnection != null) {
                        httpUrlConnection.disconnect();
                    }
                }
            }
        };
        new Thread(runnable).start();

    }


    /**
     * Turns the fetched text, or the cached text when the fetch gave nothing, into a
     * VersionInfoEntity and calls success or fail. The cache read still happens when the callback
     * is null, but nothing is reported.
     */
    private static void getVersionConfigJSONCallBack(Context context, String jsons, Boolean isSuccess, Exception exception, ICheckVersionInfoCallback iVersionInfoCallBack) {
        String content = jsons;
        if (TextUtils.isEmpty(jsons)) {
            // 网络获取失败时，读取本地缓存的配置
            try {
                // Read failures are only printed; content then stays empty and the call ends in
                // fail.
                content = RNFileUtils.readFileToString(RNFileUtils.appendPathComponent(RNFileUtils.getRNCodePath(context), version_config_file_name));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (iVersionInfoCallBack != null) {
            VersionInfoEntity versionInfoEntity = null;
            if (!TextUtils.isEmpty(content)) {
                Gson gson = new Gson();
                try {
                    versionInfoEntity = gson.fromJson(content, VersionInfoEntity.class);
                } catch (Exception e) {
                    // A parse error replaces any network exception as the reported message.
                    exception = e;
                }
            }
            if (versionInfoEntity != null) {
                // isLocal is true when the request threw or got a non-200 reply, since only those
                // paths pass null.
                versionInfoEntity.setLocal(jsons == null);
                // jsonStr keeps the exact text so checkUpdate can store it as the module's record.
                versionInfoEntity.setJsonStr(content);
                iVersionInfoCallBack.success(versionInfoEntity);
            } else {
                // An empty message is sent when neither a network nor a parse exception exists,
                // for example after a non-200 reply with no cached file.
                iVersionInfoCallBack.fail((exception != null) ? exception.getMessage() : "");
            }

        }
    }

    /**
     * 获取本地的版本信息配置
     *
     * @param context
     * @return
     */
    public static VersionInfoEntity getLocalVersionInfo(Context context, String moduleName) {
        // A null module name falls back to the default module folder.
        String versionFilePath = RNFileUtils.getPackageFolderPath(context, (moduleName == null) ? default_module_name : moduleName) + "/" + version_config_file_name;
        String jsonContent = RNFileUtils.readFileToString(versionFilePath);

        VersionInfoEntity versionInfoEntity = null;
        Gson gson = new Gson();
        // Text without a "{" is not parsed, and parse errors are swallowed. A missing or corrupt
        // record therefore returns null, which checkUpdate treats as nothing installed.
        if (jsonContent != null && jsonContent.contains("{")) {
            try {
                versionInfoEntity = gson.fromJson(jsonContent, VersionInfoEntity.class);
            } catch (Exception e) {

            }

        }
        if (versionInfoEntity != null) {
            versionInfoEntity.setJsonStr(jsonContent);
        }
        return versionInfoEntity;
    }


    /**
     * 获取assets的版本信息配置
     *
     * @param context
     * @return
     */
    public static VersionInfoEntity getAssetsVersionInfo(Context context) {

        VersionInfoEntity versionInfoEntity = null;
        try {
            // The buffer is sized by available() and filled with a single read.
            InputStream inputStream = context.getAssets().open("rn-version.json");
            //创建byte数组
            byte[] buffer = new byte[inputStream.available()];
            //将文件中的数据写入到字节数组中
            inputStream.read(buffer);
            inputStream.close();
            String jsonContent = new String(buffer, StandardCharsets.UTF_8);
            Gson gson = new Gson();
            if (jsonContent != null && jsonContent.contains("{")) {
                try {
                    versionInfoEntity = gson.fromJson(jsonContent, VersionInfoEntity.class);
                } catch (Exception e) {

                }
            }
            if (versionInfoEntity != null) {
                versionInfoEntity.setJsonStr(jsonContent);
            }
        } catch (Exception e) {
            // Any failure, including a missing asset, returns null, and checkUpdate then skips the
            // assets comparison.
            e.printStackTrace();
        }

        return versionInfoEntity;
    }


    /**
     * 获取下载好的离线包文件路径，如果没找到，则返回默认路径
     *
     * @param context
     * @param moduleName
     * @return
     */
    public static String getLocalRNFilePath(Context context, String moduleName) {
        // A downloaded bundle is expected at the RN code path, then the module name, then
        // android/index.android.bundle.
        String mUrl = RNFileUtils.getRNCodePath(context) + "/" + moduleName + "/android/index.android.bundle";
        Boolean fileExists;
        try {
            fileExists = new File(mUrl).exists();
        } catch (Exception e) {
            // If the existence check throws, the assets bundle is used as well.
            return BundleUpdateManager.default_bundle_url;
        }
        if (!fileExists) {
            mUrl = BundleUpdateManager.default_bundle_url;
        }
        return mUrl;
    }


}

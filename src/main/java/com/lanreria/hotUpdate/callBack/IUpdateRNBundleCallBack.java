package com.lanreria.hotUpdate.callBack;

import com.lanreria.hotUpdate.entity.VersionInfoEntity;

/**
 * 回调：更新包（RN bundle）的结果
 */
public interface IUpdateRNBundleCallBack {
    /**
     * 服务端没有更新。
     * @param bundleName 当前更新的 bundle 名
     * @param versionInfoEntity 版本信息
     */
    void noUpdate(String bundleName,VersionInfoEntity versionInfoEntity);


    /**
     * 更新成功。
     * @param bundleName 当前更新的 bundle 名
     * @param versionInfoEntity 版本信息
     */
    void success(String bundleName,VersionInfoEntity versionInfoEntity);

    /**
     * 更新失败。
     *
     * @param bundleName 当前更新的 bundle 名
     * @param errorMsg 失败原因
     * @param versionInfoEntity 失败时对应的版本信息
     */
    void fail(String bundleName,String errorMsg, VersionInfoEntity versionInfoEntity);



}

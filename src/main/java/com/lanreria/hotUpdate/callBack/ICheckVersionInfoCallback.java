package com.lanreria.hotUpdate.callBack;

import com.lanreria.hotUpdate.entity.VersionInfoEntity;

/**
 * 回调：检查“服务端是否有 RN bundle 更新”的结果
 */
public interface ICheckVersionInfoCallback {
    /**
     * 服务端返回了版本信息。
     *
     * @param versionInfo 服务端返回的版本信息实体
     */
    void success(VersionInfoEntity versionInfo);

    /**
     * 本次检查失败。
     *
     * @param errorMsg 失败原因（用于排查）
     */
    void fail(String errorMsg);
}

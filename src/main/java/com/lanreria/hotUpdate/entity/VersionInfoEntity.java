/*
 * Plain holder for one module's version entry. moduleName, version and android have no setters in
 * this class, while jsonStr and local are set through setters, and local has no getter here.
 */
package com.lanreria.hotUpdate.entity;

/**
 * rn-version.json 的内容
 */
public class VersionInfoEntity {
    /** 模块名 */
    private String moduleName;
    /** 版本号（整数） */
    private String version;
    /** android zip 包地址 */
    private String android;
    /** 原始 json */
    private String jsonStr;
    /** 是否来自本地缓存 */
    private boolean local;

    public String getModuleName() {
        return moduleName;
    }

    public String getVersion() {
        return version;
    }

    public String getAndroid() {
        return android;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }
}

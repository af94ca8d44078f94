package com.lanreria.constant;

/**
 * EventBus 事件名常量
 */
public class EventBusConstant {
    /** 显示加载进度条 */
    public static final String RN_SHOW_LOADING = "RN_SHOW_LOADING";

    /** 隐藏加载进度条 */
    public static final String RN_HIDE_LOADING = "RN_HIDE_LOADING";

    /** 显示失败 */
    public static final String RN_SHOW_FAIL = "RN_SHOW_FAIL";

    /** OCR 事件 */
    public static final String RN_OCR = "kOCRNotification";
}

/*
 * Carries one JSON string that MainActivity forwards to JS unchanged.
 */
package com.lanreria.hotUpdate.entity;

/**
 * EventBus 事件：截图识别结果（json）
 */
public class KOCRNotification {
    private String json;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}

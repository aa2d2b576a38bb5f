package com.calvavik.client.business.task.template.action;

import java.util.List;

/**
 * Mutable holder read and written through plain getters and setters. setCheckWidgets keeps the
 * given list itself, so later changes to that list show here.
 */
public final class ActionInfo {

    private String text;

    private String clazz;

    private String execTemplateId;

    private List<String> checkWidgets;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getExecTemplateId() {
        return execTemplateId;
    }

    public void setExecTemplateId(String execTemplateId) {
        this.execTemplateId = execTemplateId;
    }

    public List<String> getCheckWidgets() {
        return checkWidgets;
    }

    public void setCheckWidgets(List<String> checkWidgets) {
        this.checkWidgets = checkWidgets;
    }

    @Override
    public String toString() {
        return "ActionInfo [text=" + text + ", clazz=" + clazz + ", execTemplateId="
                + execTemplateId + ", checkWidgets=" + checkWidgets + "]";
    }

}

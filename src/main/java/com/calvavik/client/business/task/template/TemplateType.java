package com.calvavik.client.business.task.template;

/**
 * Template的类型。
 */
public enum TemplateType {
    /**
     * Names are lower case, so valueOf matches only these exact strings.
     */
    display, logic
}

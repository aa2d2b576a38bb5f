package com.calvavik.client.business.task.template.lbs;

/**
 * Holds the key under which BNavigatorActivity reads navigator arguments from its intent.
 */
class SettingMap {
    static String BAIDU_MAP_DATA_KEY;
}

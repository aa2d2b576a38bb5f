package com.baidu.navisdk.comapi.base;

/**
 * Stand-in for the Baidu navi SDK's BNSubject (the SDK can't be had here): the source named in an
 * observer's update; it holds nothing here.
 */
public class BNSubject {
}

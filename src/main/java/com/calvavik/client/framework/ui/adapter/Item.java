package com.calvavik.client.framework.ui.adapter;

/**
 * An element of an ItemAdapter.
 */
public interface Item {
}

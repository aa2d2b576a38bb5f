package com.calvavik.client.business.task.offline;

import java.io.File;
import java.util.List;

/**
 * One recorded series folder of an offline task: its name (key), its path (value), its recordings
 * (file), how many there are (count) and how many of them are uploaded (index).
 */
public class ArrayKV {

	private String key;

	private String value;

	private List<File> file;

	private int count;

	private int index;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setFile(List<File> file) {
		this.file = file;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}

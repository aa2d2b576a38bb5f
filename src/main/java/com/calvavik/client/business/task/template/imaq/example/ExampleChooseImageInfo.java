package com.calvavik.client.business.task.template.imaq.example;

/**
 * One row of a sample-image task, read with Gson from an entry of the task configuration's
 * "config" array ({group, index, title, tag1, tag2, link}), and what the screen adds to it: the
 * chosen picture, the row's list position and the server's check result.
 */
public class ExampleChooseImageInfo {

	private int group;
	private int index;
	private String title;
	private String tag1;
	private String tag2;
	/** Address of the sample picture. */
	private String link;
	private String chooseFilePath;
	private int listPosition;
	private String unqualifiedContent;

	public int getGroup() {
		return group;
	}

	public int getIndex() {
		return index;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTag1() {
		return tag1;
	}

	public void setTag1(String tag1) {
		this.tag1 = tag1;
	}

	public String getTag2() {
		return tag2;
	}

	public void setTag2(String tag2) {
		this.tag2 = tag2;
	}

	public String getLink() {
		return link;
	}

	public String getChooseFilePath() {
		return chooseFilePath;
	}

	public void setChooseFilePath(String chooseFilePath) {
		this.chooseFilePath = chooseFilePath;
	}

	public int getListPosition() {
		return listPosition;
	}

	public void setListPosition(int listPosition) {
		this.listPosition = listPosition;
	}

	public String getUnqualifiedContent() {
		return unqualifiedContent;
	}

	public void setUnqualifiedContent(String unqualifiedContent) {
		this.unqualifiedContent = unqualifiedContent;
	}

	@Override
	public String toString() {
		return "ExampleChooseImageInfo [group=" + group + ", index=" + index + ", title=" + title + ", chooseFilePath="
				+ chooseFilePath + "]";
	}
}

/*
 * Holds fields filled through setters that return this, so calls chain on one object. The context
 * is stored at construction, and each field keeps its Java default, 0 or null, until it is set.
 */
package com.calvavik.client.business.task.template.video;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * What MediaStore holds about one recorded video, and its thumbnail. The setters return the video,
 * so they can be chained.
 */
public class Video {

	/**
	 * Given at construction and never replaced.
	 */
	private final Context context;
	private int id;
	private String album;
	private String artist;
	private String displayName;
	private String mimeType;
	private String title;
	private String path;
	private int size;
	private int duration;
	/**
	 * Null until setThumbnailImg is called; the bitmap is kept by reference.
	 */
	private Bitmap thumbnailImg;

	public Video(Context context) {
		this.context = context;
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns this, e.g. new Video(context).setId(3).setTitle(title) sets both fields on one
	 * object.
	 */
	public Video setId(int id) {
		this.id = id;
		return this;
	}

	public Video setAlbum(String album) {
		this.album = album;
		return this;
	}

	public Video setArtist(String artist) {
		this.artist = artist;
		return this;
	}

	public Video setDisplayName(String displayName) {
		this.displayName = displayName;
		return this;
	}

	public String getMimeType() {
		return mimeType;
	}

	public Video setMimeType(String mimeType) {
		this.mimeType = mimeType;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public Video setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getPath() {
		return path;
	}

	public Video setPath(String path) {
		this.path = path;
		return this;
	}

	public int getSize() {
		return size;
	}

	public Video setSize(int size) {
		this.size = size;
		return this;
	}

	public int getDuration() {
		return duration;
	}

	public Video setDuration(int duration) {
		this.duration = duration;
		return this;
	}

	public Bitmap getThumbnailImg() {
		return thumbnailImg;
	}

	/**
	 * Returns void, unlike the other setters, so a chain can't go on after it.
	 */
	public void setThumbnailImg(Bitmap thumbnailImg) {
		this.thumbnailImg = thumbnailImg;
	}
}

/*
 * Builds upload counts for task folders on disk by listing a directory's subfolders and, for each
 * relevant one, counting files in its "wav" folder against those already marked as uploaded.
 * refreshFileList returns one ArrayKV per task folder under the given path. refreshFile returns a
 * single ArrayKV describing the "wav" subfolder of one task folder. Both methods fill the same
 * fields: the file list, the count and the uploaded index.
 */
package com.calvavik.client.business.task.offline;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UploadDataNumber {

	/**
	 * Returns one entry per task directory under strPath. The key is the folder name, the value is
	 * its path, count is the files in its "wav" folder and index is the uploaded ones among them.
	 * Folders without a "wav" folder are left out.
	 */
	public static List<ArrayKV> refreshFileList(String strPath) {
		List<ArrayKV> mapFilePath = new ArrayList<ArrayKV>();
		// 目标目录
		File dir = new File(strPath);
		// Only subdirectories are kept; listFiles returns null if strPath is missing or not a
		// directory, so the result is then an empty list.
		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		if (files != null) {

			for (File f : files) {
				// The check is a substring test, not an equality test, so any folder whose name
				// appears inside "gcp" or "config" is skipped, e.g. "gcp", "con" or "fig".
				if (!"gcp".contains(f.getName())
						&& !"config".contains(f.getName())) {
					File wav = new File(f, "wav");
					File[] fileWav = wav.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							// The name only has to contain "wav", so files ending in
							// "wav.uploaded" are counted here as well as in the uploaded list.
							return pathname.getName().contains("wav");
						}
					});
					File wavu = new File(f, "wav");
					File[] filewavU = wavu.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return pathname.getName().endsWith("wav.uploaded");
						}
					});

					// A missing "wav" folder makes listFiles return null, and the folder is
					// skipped before Arrays.asList is called on that array.
					if (fileWav == null) {
						continue;
					}
					ArrayKV akv = new ArrayKV();
					akv.setKey(f.getName());
					akv.setValue(f.getPath());
					List<File> list1 = Arrays.asList(fileWav);
					List<File> list2 = Arrays.asList(filewavU);
					int wavu1 = list2.size();
					int wav1 = list1.size();
					akv.setFile(list1);
					akv.setCount(wav1);
					akv.setIndex(wavu1);
					mapFilePath.add(akv);

				}
			}
		}
		return mapFilePath;
	}

	// 刷新文件
	public static ArrayKV refreshFile(String strPath) {
		ArrayKV akv = new ArrayKV();
		// 目标目录
		File dir1 = new File(strPath);
		File[] files = dir1.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});

		if (files != null) {

			for (File f : files) {

				// This is again a substring test, so a folder named "wav", "wa" or "av" matches;
				// each match overwrites the same ArrayKV, so the last one listed wins.
				if ("wav".contains(f.getName())) {
					// 生成过滤器，过滤后得到的全是音频文件
					File[] fileWav = f.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return pathname.getName().contains("wav");
						}
					});
					File[] filewavU = f.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return pathname.getName().endsWith("uploaded");

						}
					});

					// The key is the name of the folder passed in, and the value is the path of
					// the wav folder itself, unlike refreshFileList, whose value is the task
					// folder path.
					akv.setKey(f.getParentFile().getName());
					akv.setValue(f.getPath());
					List<File> list1 = Arrays.asList(fileWav);
					List<File> list2 = Arrays.asList(filewavU);
					int wavu1 = list2.size();
					int wav1 = list1.size();
					akv.setFile(list1);
					akv.setCount(wav1);
					akv.setIndex(wavu1);

				}
			}
		}

		// When no matching subfolder exists, the ArrayKV is returned with none of its fields set.
		return akv;
	}

}

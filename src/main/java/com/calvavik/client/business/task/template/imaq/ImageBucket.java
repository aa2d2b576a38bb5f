/*
 * A media folder entry: its name, item count and items.
 */
package com.calvavik.client.business.task.template.imaq;

import java.util.List;

public class ImageBucket {
  public int count = 0;
  public String bucketName;
  public List<ImageItem> imageList;
}

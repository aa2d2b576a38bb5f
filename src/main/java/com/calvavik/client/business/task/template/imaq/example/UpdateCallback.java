/*
 * Lets the list adapter hand a tapped row back to its host for a new image.
 */
package com.calvavik.client.business.task.template.imaq.example;

public interface UpdateCallback {
	public void updataImage(ExampleChooseImageInfo info);
}

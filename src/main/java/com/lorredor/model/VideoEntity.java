/*
 * Record of one video: file path, title, duration, size and numeric ID.
 */
package com.lorredor.model;

public class VideoEntity {
	public String filePath;
	public int duration;
	public String title;
	public int size;
	public int ID;
}

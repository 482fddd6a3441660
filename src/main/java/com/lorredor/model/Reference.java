/*
 * Named entry with a thumbnail string and an image list that starts empty.
 */
package com.lorredor.model;

import java.util.ArrayList;

public class Reference {
	public String name;
	public String thumbImg;
	public ArrayList<String> images = new ArrayList<String>();
}

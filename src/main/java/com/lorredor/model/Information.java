/*
 * Record of a named entry with detail text and id; the constructor creates both lists empty so
 * callers can append without null checks.
 */
package com.lorredor.model;

import java.util.ArrayList;

public class Information {
	public String name;
	public String detail;
	public String id;
	public ArrayList<String> images;
	public ArrayList<String> references;
	
	public Information() {
		images = new ArrayList<String>();
		references = new ArrayList<String>();
	}
}

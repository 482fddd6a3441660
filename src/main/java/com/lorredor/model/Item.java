/*
 * Selectable list entry whose name and id default to empty and whose isSelected flag starts false.
 */
package com.lorredor.model;

public class Item {
	public String name = "";
	public String id = "";
	public boolean isSelected = false;
}

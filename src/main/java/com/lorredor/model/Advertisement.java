/*
 * Mutable holder for one ad's string fields, each starting empty rather than null.
 */
package com.lorredor.model;

public class Advertisement {
	public String adsLink = "";
	public String adsImg  = "";
	public String imgType = "";
	public String ipAndPort = "";
	public String imgName = "";
}

/*
 * Minimal record pairing an id with a content string, both null initially.
 */
package com.lorredor.model;

public class Huodong {
	public String id;
	public String content;
}

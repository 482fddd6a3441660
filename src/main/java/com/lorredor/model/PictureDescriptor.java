/*
 * Tree node for picture paths: a node counts as a file while it has no children and as a folder
 * once children are added. addChild drops a file child whose path matches an existing child's
 * path, but folder children are always appended, even repeats.
 */
package com.lorredor.model;

import java.util.ArrayList;

public class PictureDescriptor {

	// 如果当前对象描述的是文件，则为文件路径，否则，为该文件夹下的图片
	private String filePath;
	
	// 在文件夹的情况下才用到
	private ArrayList<PictureDescriptor> childPaths;

	
	public PictureDescriptor(String filePath) {
		this.filePath = filePath;
		childPaths = new ArrayList<PictureDescriptor>();
	}

	public PictureDescriptor() {
		childPaths = new ArrayList<PictureDescriptor>();
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void addChild(PictureDescriptor path) {
		if (!contains(path)) {
			childPaths.add(path);
		}
	}
	public ArrayList<PictureDescriptor> getChilds() {
		return childPaths;
	}
	/**
	 * Derived from the list, so a folder that has no children yet also reports true.
	 */
	public boolean isFile() {
		return childPaths.isEmpty();
	}

	public int getChildCount(){
		return childPaths.size();
	}
	private boolean contains(PictureDescriptor path) {
		if (path.isFile()) {
			String filePath = path.filePath;
			for (int i = 0, size = childPaths.size(); i < size; i++) {
				PictureDescriptor item = childPaths.get(i);
				if (item.getFilePath().equals(filePath)) {
					return true;
				}
			}
		}
		return false;
	}

}

package com.peltavia.widget;

import com.app.Device;

/**
 * One row of the device tree: a group (level 0, with children) or a device under its parent.
 */
public class Element {
	private String contentText;
	private int level;
	private int id;
	private int parentId;
	private boolean hasChildren;
	private boolean isExpanded;
	/** The adapters read it directly. */
	Device device;

	public Element(String contentText, int level, int id, int parentId,
			boolean hasChildren, boolean isExpanded) {
		this.contentText = contentText;
		this.level = level;
		this.id = id;
		this.parentId = parentId;
		this.hasChildren = hasChildren;
		this.isExpanded = isExpanded;
	}

	public String getContentText() {
		return contentText;
	}

	public int getLevel() {
		return level;
	}

	public int getId() {
		return id;
	}

	public int getParentId() {
		return parentId;
	}

	public boolean isHasChildren() {
		return hasChildren;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}
}

/*
 * Holds repository resources in insertion order with a cursor for stepping forward and back, and
 * skips any item whose name is already recorded. Each add stores the new item's index under its
 * name, taking it from size() before add(). addItemWithPosition also maps that index to a
 * caller-given position.
 */
package jp.prisalio.sakurapocket.lib;

import java.util.ArrayList;
import java.util.HashMap;

import jp.prisalio.sakurapocket.data.RepositoryResource;

public class ThumbnailItemList extends ArrayList<RepositoryResource> {
	private int position = 0;
	private HashMap<String, Integer> positionMap = new HashMap<String, Integer>();
	private HashMap<Integer, Integer> exceptPositionMap = new HashMap<Integer, Integer>();
	
	/**
	 * Advances the cursor, then returns that item. At the last index, or on an empty list, this
	 * returns null and the cursor stays put; with three items and the cursor at 1, it returns item
	 * 2.
	 */
	public RepositoryResource getNext() {
		RepositoryResource result = null;
		if (this.position < this.size() - 1) {
			result = this.get(++this.position);
		}
		return result;
	}
	
	public RepositoryResource getPrev() {
		RepositoryResource result = null;
		
		if (this.position > 0) {
			result = this.get(--this.position);
		}
		return result;
	}
	
	public void addItem(RepositoryResource rowItem) {
		if (this.containInThumbnailList(rowItem.getName()) == false) {
			this.positionMap.put(rowItem.getName(), this.size());
			this.add(rowItem);
		}
	}
	
	public void addItemWithPosition(RepositoryResource rowItem, int exceptPosition) {
		if (this.containInThumbnailList(rowItem.getName()) == false) {
			this.positionMap.put(rowItem.getName(), this.size());
			this.exceptPositionMap.put(this.size(), exceptPosition);
			this.add(rowItem);
		}
	}
	
	/**
	 * Replaces only the two maps, so names added earlier count as new again.
	 */
	public void init() {
		if (this.positionMap != null) {
			this.positionMap = new HashMap<String, Integer>();
			this.exceptPositionMap = new HashMap<Integer, Integer>();
		}
	}
	
	public Boolean containInThumbnailList(String name) {
		return this.positionMap.containsKey(name);
	}
	
	public int getThumbnailListPosition(String name) {
		return (this.positionMap.containsKey(name) ? this.positionMap.get(name) : -1);
	}
	
	public int getExceptPosition(int position) {
		return this.exceptPositionMap.get(position);
	}
}

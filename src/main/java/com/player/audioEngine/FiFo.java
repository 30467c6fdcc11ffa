package com.player.audioEngine;

import java.util.LinkedList;

/**
 * 线程安全的先进先出队列。
 */
public class FiFo<T> {
	private final LinkedList<T> mList = new LinkedList<T>();

	public synchronized void put(T item) {
		mList.addLast(item);
	}

	/** Returns the oldest item, or null when the queue is empty. */
	public synchronized T get() {
		return mList.isEmpty() ? null : mList.removeFirst();
	}

	public synchronized int size() {
		return mList.size();
	}
}

package com.player.audioEngine;

/**
 * 线程安全的先进先出队列。
 */
public class FiFo<T> {
}

/*
 * Plain holder for an update's version name, code, description and download URL.
 */
package com.app.activities;

class UpdateInfo {
	String verName;
	int verCode;
	String verDesc;
	String url;                         //下载地址
}

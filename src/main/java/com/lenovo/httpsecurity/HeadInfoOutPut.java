/*
 * Plain holder for one public string field, mContent_Security, which starts null.
 */
package com.lenovo.httpsecurity;

class HeadInfoOutPut{
	
	public String mContent_Security = null;
	
	public HeadInfoOutPut(){
	}

}

/*
 * Collects the absolute paths of non-empty files with a jpg extension, in any letter case, by
 * walking a directory tree depth first. getFileList runs the walk and returns mFileList. That list
 * is never cleared, so a second call on the same instance appends its paths after those of the
 * first.
 */
package com.player.activity;

import java.io.File;
import java.util.ArrayList;

public class FileScanner {
    
    ArrayList<String> mFileList = new ArrayList<String>();
    
    public FileScanner() {
    }
    
    public ArrayList<String> getFileList(String strPath) {
        scanFile(strPath);
        return mFileList;
    }
    
    
    private void scanFile(String path) {
        try {
            File dir = new File(path);
            File[] files = dir.listFiles();
            for(File file : files) {
                if(file.isDirectory()) {
                    scanFile(file.getAbsolutePath());
                } else {
                    // Zero-length files are skipped before their name is examined.
                    if(file.length() < 1) {
                        continue;
                    }
                    
                    String name = file.getName();
                    String strExtension = null;
                    // Only the text after the last dot counts, so "a.tar.JPG" gives ".JPG" and
                    // then "jpg". A name with no dot leaves the extension null, which never
                    // matches.
                    int nExtLast = name.lastIndexOf(".");
                    if(nExtLast != -1) {
                        strExtension = name.substring(nExtLast);
                    }
                    
                    if (strExtension != null) {
                        strExtension = strExtension.toLowerCase();
                        strExtension = strExtension.replace(".", "");
                    }
                    
                    if("jpg".equals(strExtension)) {
                        mFileList.add(file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
                // If listing a directory fails, the exception is caught here and the rest of that
                // directory is skipped, while the caller's loop over the parent goes on.
                e.printStackTrace();
        }
    }
}

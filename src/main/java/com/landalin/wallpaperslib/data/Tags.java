package com.landalin.wallpaperslib.data;

import java.util.ArrayList;

/**
 * One entry of a tag file: a picture's file name and its tags.
 */
public class Tags {
    public String fileName;
    public ArrayList<String> tags;

    public Tags(String fileName, ArrayList<String> tags) {
        this.fileName = fileName;
        // The list is kept by reference, so the caller's later changes show here.
        this.tags = tags;
    }

    public String getFileName() {
        return fileName;
    }
}

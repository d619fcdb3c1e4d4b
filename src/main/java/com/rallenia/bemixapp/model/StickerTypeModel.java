/*
 * Holds a thumbnail path, a GIF flag and a list of sub-image paths for one sticker type.
 */
package com.rallenia.bemixapp.model;

import java.util.ArrayList;

public class StickerTypeModel {
    private String thumbPath;
    private boolean isGif;
    private ArrayList<String> subImgList;

    /**
     * The no-argument form leaves thumbPath and subImgList null and isGif false.
     */
    public StickerTypeModel() {
    }

    /**
     * Stores the given list reference directly, so later edits to it are visible through
     * getSubImgList.
     */
    public StickerTypeModel(boolean isGif, String thumbPath, ArrayList<String> subImgList) {
        this.thumbPath = thumbPath;
        this.isGif = isGif;
        this.subImgList = subImgList;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public ArrayList<String> getSubImgList() {
        return subImgList;
    }

}

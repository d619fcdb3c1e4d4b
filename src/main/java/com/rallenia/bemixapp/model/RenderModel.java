/*
 * Describes one selectable filter or effect entry: a drawable id or resource path, a name and the
 * FilterRender to apply. Archive-backed entries also carry a version, zip and directory paths, an
 * offline flag and download state. The four constructors fill different subsets and leave the rest
 * at Java defaults (0, null, false). After construction, only setDownloadId, setDownloadRunning,
 * setOfflineAvl and setFilterRender change an instance.
 */
package com.rallenia.bemixapp.model;

import android.graphics.Bitmap;

import cn.garlavik.ezfilter.core.FilterRender;

public class RenderModel {
    private int resId;
    private int selectedResId;
    private String name;
    private String resPath;
    private FilterRender filterRender;
    private Bitmap bitmap;
    private int effectVersion;
    private String sourceZipPath;
    private String directoryPath;
    private boolean isOfflineAvl;
    private int downloadId;
    private boolean isDownloadRunning;

    /**
     * Icon-only entry: selectedResId stays 0 and resPath stays null.
     */
    public RenderModel(int resId, String name, FilterRender filterRender) {
        this.resId = resId;
        this.name = name;
        this.filterRender = filterRender;
    }

    /**
     * Adds a second resource id, returned by getSelectedResId; resPath stays null.
     */
    public RenderModel(int resId, int selectedResId, String name, FilterRender filterRender) {
        this.resId = resId;
        this.selectedResId = selectedResId;
        this.name = name;
        this.filterRender = filterRender;
    }

    /**
     * Path-based entry: resId and selectedResId stay 0.
     */
    public RenderModel(String resPath, String name, FilterRender filterRender) {
        this.resPath = resPath;
        this.name = name;
        this.filterRender = filterRender;
    }

    /**
     * Archive-backed entry. It sets downloadId to 0 and isDownloadRunning to false explicitly, the
     * same values the other constructors get by default, and it leaves resId at 0.
     */
    public RenderModel(int effectVersion, String resPath, String name, String sourceZipPath, String directoryPath, boolean isOfflineAvl, FilterRender filterRender) {
        this.effectVersion = effectVersion;
        this.resPath = resPath;
        this.name = name;
        this.sourceZipPath = sourceZipPath;
        this.directoryPath = directoryPath;
        this.isOfflineAvl = isOfflineAvl;
        this.filterRender = filterRender;
        downloadId = 0;
        isDownloadRunning = false;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public boolean isDownloadRunning() {
        return isDownloadRunning;
    }

    public void setDownloadRunning(boolean downloadRunning) {
        isDownloadRunning = downloadRunning;
    }

    public int getEffectVersion() {
        return effectVersion;
    }

    public String getSourceZipPath() {
        return sourceZipPath;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public boolean isOfflineAvl() {
        return isOfflineAvl;
    }

    public void setOfflineAvl(boolean offlineAvl) {
        isOfflineAvl = offlineAvl;
    }

    public int getSelectedResId() {
        return selectedResId;
    }

    public String getResPath() {
        return resPath;
    }

    public int getResId() {
        return resId;
    }

    public FilterRender getFilterRender() {
        return filterRender;
    }

    public void setFilterRender(FilterRender filterRender) {
        this.filterRender = filterRender;
    }

    public String getName() {
        return name;
    }

    /**
     * Prints only resId, name, filterRender, bitmap and resPath; the version, paths, offline flag
     * and download state are left out.
     */
    @Override
    public String toString() {
        return "RenderModel{" +
                "resId=" + resId +
                ", name='" + name + '\'' +
                ", filterRender=" + filterRender +
                ", bitmap=" + bitmap +
                ", resPath='" + resPath + '\'' +
                '}';
    }
}

/*
 * Mutable holder of three file paths and three long durations, set and read through plain
 * accessors.
 */
package com.rallenia.bemixapp.model;

public class MusicTrimModel {
    String selectedPath = "";
    /**
     * oldPath is package-private with no accessor, so only code in this package can read or change
     * it.
     */
    String oldPath = "";
    String originalFilePath = "";
    /**
     * Durations start at 0 and paths at empty strings rather than null, so a fresh instance reads
     * as an empty selection. No setter compares start with end or total, so callers must keep them
     * ordered.
     */
    long totalDuration = 0;
    long startDuration = 0;
    long endDuration = 0;

    public String getOriginalFilePath() {
        return originalFilePath;
    }

    public void setOriginalFilePath(String originalFilePath) {
        this.originalFilePath = originalFilePath;
    }

    public String getSelectedPath() {
        return selectedPath;
    }

    public void setSelectedPath(String selectedPath) {
        this.selectedPath = selectedPath;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public long getStartDuration() {
        return startDuration;
    }

    public void setStartDuration(long startDuration) {
        this.startDuration = startDuration;
    }

    public long getEndDuration() {
        return endDuration;
    }

    public void setEndDuration(long endDuration) {
        this.endDuration = endDuration;
    }
}

/*
 * Serializable holder for a song's id, title, artist, data string, integer duration and Uri,
 * filled through setters.
 */
package com.rallenia.bemixapp.model;

import android.net.Uri;

import java.io.Serializable;

public class SongData implements Serializable {
    /**
     * Fields start with capitals, and SongData shares the class name. In the setters, the
     * lower-case parameter names differ from these fields, so no this prefix is needed.
     */
    private String SongId;
    private String SongTitle;
    private String SongArtist;
    private String SongData;
    private int SongDuration;
    private Uri SongUri;

    public void setSongId(String songId) {
        SongId = songId;
    }

    public String getSongArtist() {
        return SongArtist;
    }

    public void setSongArtist(String songArtist) {
        SongArtist = songArtist;
    }

    public String getSongTitle() {
        return SongTitle;
    }

    public void setSongTitle(String songTitle) {
        SongTitle = songTitle;
    }

    public String getSongData() {
        return SongData;
    }

    public void setSongData(String songData) {
        SongData = songData;
    }

    /**
     * The duration is a plain int whose unit this class does not fix.
     */
    public int getSongDuration() {
        return SongDuration;
    }

    public void setSongDuration(int songDuration) {
        SongDuration = songDuration;
    }

    public Uri getSongUri() {
        return SongUri;
    }

    public void setSongUri(Uri songUri) {
        SongUri = songUri;
    }
}

/*
 * Serializable pair of a file path and a long time, exposed as public mutable fields; toString
 * quotes both values.
 */
package com.rallenia.bemixapp.model;

import java.io.Serializable;

public class VideoEditInfo implements Serializable {

    public String path;
    public long time;

    @Override
    public String toString() {
        return "VideoEditInfo{" +
                "path='" + path + '\'' +
                ", time='" + time + '\'' +
                '}';
    }
}

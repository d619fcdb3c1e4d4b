// Stands in for PRDownloader's Status (com.downloader): the state of a download id.
package com.downloader;

public enum Status {
    RUNNING,
    PAUSED,
    UNKNOWN
}

package com.rallenia.bemixapp.model;

/**
 * A change made to one video of a list (deleted, or its privacy changed), kept in
 * RalleNiaApplication.mUpdateData until the profile lists apply it.
 */
public class UpdateData {
    private int position;
    private boolean delete;
    private String privacyStatus;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public String getPrivacyStatus() {
        return privacyStatus;
    }

    public void setPrivacyStatus(String privacyStatus) {
        this.privacyStatus = privacyStatus;
    }
}

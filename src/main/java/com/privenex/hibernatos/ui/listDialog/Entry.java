package com.privenex.hibernatos.ui.listDialog;

/**
 * An entry of DefaultListDialog: either a header (a title only) or an item with an id.
 */
public class Entry {
    private final String mId;
    private final String mTitle;
    private final boolean mHeader;

    /**
     * A header entry.
     */
    public Entry(String title) {
        mId = null;
        mTitle = title;
        mHeader = true;
    }

    public Entry(String id, String title) {
        mId = id;
        mTitle = title;
        mHeader = false;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isHeader() {
        return mHeader;
    }
}

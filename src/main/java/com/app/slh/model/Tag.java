/*
 * Holds one tag row as TagDBAdapter reads it. The constructor sets all five fields, and only the
 * name has a setter, whose value TagDBAdapter.updateTag writes back.
 */
package com.app.slh.model;

public class Tag {
    private Long mID;
    private String mName;
    private Long mSortOrder;
    private String mLastUpdated;
    private Long mDeleted;

    public Tag(Long id, String name, Long sortOrder, String lastUpdated, Long deleted) {
        mID = id;
        mName = name;
        mSortOrder = sortOrder;
        mLastUpdated = lastUpdated;
        mDeleted = deleted;
    }

    public Long getID() { return mID; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
}

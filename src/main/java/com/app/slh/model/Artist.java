/*
 * Holds an artist's id and name; only the name can be read back.
 */
package com.app.slh.model;

public class Artist {
    private Long mID;
    private String mName;

    public Artist(Long id, String name) {
        mID = id;
        mName = name;
    }

    public String getName() { return mName; }
}

/*
 * Carries the values of one song row, as Long and String fields. These are an id, name, type and
 * artist id, duration, tempo, current tempo and auto-scroll speed, the document and audio
 * locations, lyrics, key, deleted and exclude-from-sync values, and last-updated text. The
 * constructor sets all of these, but not the two Dropbox revision fields, which change only
 * through their setters. Name, document location and lyrics are the other fields with setters.
 */
package com.app.slh.model;

public class Song {
    private Long mID;
    private String mName;
    private Long mSongType;
    private Long mArtistID;
    private Long mDuration;
    private Long mTempo;
    private Long mCurrentTempo;
    private String mDocumentLocation;
    private Long mAutoScrollSpeed;
    private String mLyrics;
    private String mAudioLocation;
    private Long mDeleted;
    private String mSongKey;
    private Long mExcludeFromSync;
    private String mLastUpdated;
    /**
     * The two revision fields start as empty strings rather than null, because the constructor
     * does not set them.
     */
    private String mDbxDocumentRev = "";
    private String mDbxAudioRev = "";

    /**
     * Arguments go to fields in the order given; each is boxed, so a null is accepted and returned
     * unchanged by its getter.
     */
    public Song(Long id, String name, Long songType, Long artistID, Long duration,
                Long tempo, Long currentTempo, String documentLocation, Long autoScrollSpeed, String lyrics,
                String audioLocation, Long deleted, String songKey, Long excludeFromSync, String lastUpdated) {
        mID = id;
        mName = name;
        mSongType = songType;
        mArtistID = artistID;
        mDuration = duration;
        mTempo = tempo;
        mCurrentTempo = currentTempo;
        mDocumentLocation = documentLocation;
        mAutoScrollSpeed = autoScrollSpeed;
        mLyrics = lyrics;
        mAudioLocation = audioLocation;
        mDeleted = deleted;
        mSongKey = songKey;
        mExcludeFromSync = excludeFromSync;
        mLastUpdated = lastUpdated;
    }

    public Long getID() { return mID; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public Long getSongType() { return mSongType; }
    public Long getArtistID() { return mArtistID; }
    public Long getDuration() { return mDuration; }
    public Long getTempo() { return mTempo; }
    public Long getCurrentTempo() { return mCurrentTempo; }
    public String getDocumentLocation() { return mDocumentLocation; }
    public void setDocumentLocation(String documentLocation) { mDocumentLocation = documentLocation; }
    public Long getAutoScrollSpeed() { return mAutoScrollSpeed; }
    public String getLyrics() { return mLyrics; }
    public void setLyrics(String lyrics) { mLyrics = lyrics; }
    public String getAudioLocation() { return mAudioLocation; }
    public Long getDeleted() { return mDeleted; }
    public String getSongKey() { return mSongKey; }
    public Long getExcludeFromSync() { return mExcludeFromSync; }
    public String getLastUpdated() { return mLastUpdated; }
    public String getDbxDocumentRev() { return mDbxDocumentRev; }
    public void setDbxDocumentRev(String rev) { mDbxDocumentRev = rev; }
    public String getDbxAudioRev() { return mDbxAudioRev; }
    public void setDbxAudioRev(String rev) { mDbxAudioRev = rev; }
}

package com.app.slh.Fragments;

/** What a tag row's Edit and Remove controls call. */
public interface ITagList {
    boolean removeTag(Long tagID);

    void editTag(Long id);
}

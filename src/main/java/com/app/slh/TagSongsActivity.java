/*
 * Queries the song provider for songs not deleted that are linked to the given tag through
 * song_tags, sorted by name, and shows each name in a one-line list row.
 */
package com.app.slh;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import com.app.slh.contentprovider.SongProvider;

/** Lists the songs, not deleted, that carry the tag in extra "tagId". */
@SuppressWarnings("deprecation")
public class TagSongsActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields the string "-1", and the id is passed as a bound argument, not
        // spliced into the SQL.
        String tagID = String.valueOf(getIntent().getLongExtra("tagId", -1));
        Cursor cursor = getContentResolver().query(SongProvider.CONTENT_URI, new String[]{"_id", "name"},
                "(deleted != 1 or deleted IS NULL) AND _id IN (SELECT song_id FROM song_tags WHERE tag_id = ?)",
                new String[]{tagID}, "name asc");
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{"name"}, new int[]{android.R.id.text1}, 0));
    }
}

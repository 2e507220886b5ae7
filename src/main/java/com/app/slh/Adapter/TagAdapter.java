/*
 * Binds each row of a tag cursor to an inflated tag_row view. It shows the name in sp, sized from
 * the list size and coloured for the theme. Its Edit and Remove clicks pass the row's _id to the
 * ITagList delegate, so setTagListDelegate must be called before any button is tapped.
 */
package com.app.slh.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.app.slh.Fragments.ITagList;
import com.app.slh.R;

/** A row per tag: its name, and Edit and Remove buttons that call the delegate. */
public class TagAdapter extends CursorAdapter {
    private final String mTheme;
    private final int mListSize;
    private ITagList mTagListDelegate;

    @SuppressWarnings("deprecation")
    public TagAdapter(Context context, Cursor c, boolean autoRequery, String theme, int listSize) {
        super(context, c, autoRequery);
        mTheme = theme;
        mListSize = listSize;
    }

    public void setTagListDelegate(ITagList delegate) {
        mTagListDelegate = delegate;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.tag_row, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The id is read at each bind and captured by both new listeners, so a recycled view acts
        // on the row it was last bound to.
        final Long tagID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        TextView name = view.findViewById(R.id.tag_row_name);
        name.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, mListSize);
        // Only the exact string "dark" gives white text; any other value, null included, gives
        // black.
        name.setTextColor("dark".equals(mTheme) ? Color.WHITE : Color.BLACK);
        view.findViewById(R.id.tag_row_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTagListDelegate.editTag(tagID);
            }
        });
        view.findViewById(R.id.tag_row_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTagListDelegate.removeTag(tagID);
            }
        });
    }
}

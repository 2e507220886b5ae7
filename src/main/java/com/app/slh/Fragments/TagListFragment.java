/*
 * Lists tags from TagProvider and lets the user open, create, rename and remove them. A
 * CursorLoader queries rows not marked deleted and feeds TagAdapter. setListShown switches between
 * the progress area, the list and the empty text. TagDialogFragment edits a Tag and hands it to
 * the TagDialogListener built in onActivityCreated, which writes it through TagDBAdapter and
 * restarts the loader. The adapter calls back into removeTag and editTag through ITagList.
 */
package com.app.slh.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.andreabaccega.widget.FormEditText;
import com.app.slh.Adapter.TagAdapter;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.TagSongsActivity;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.contentprovider.TagProvider;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Tag;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Extends ListFragment but replaces its setListShown with its own version that works on the views
 * found in onCreateView.
 */
@SuppressWarnings("deprecation")
public class TagListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, INavDrawerFragment, ITagList {

    /**
     * Loader id used with both restartLoader calls, so each reload replaces the previous query.
     */
    static final int TAG_LOADER = 2;
    private TagAdapter mTagAdapter;
    private LinearLayout mFooter;
    private TextView mLine1;
    private Tag mSelectedTag = null;
    private MyApplication mApp;
    private View mLoader;
    private ListView mListView;
    private AdView mAdView;
    private TextView mEmptyText;
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must provide android.R.id.list and android.R.id.empty plus the progress area,
        // footer and line1 views; setListShown and updateFooterItems depend on all of them.
        final View view = inflater.inflate(R.layout.listview_with_footer, container, false);
        mListView = view.findViewById(android.R.id.list);
        mListView.setFastScrollEnabled(true);
        mListView.setScrollingCacheEnabled(true);
        mLoader = view.findViewById(R.id.progress_area);
        mFooter = view.findViewById(R.id.footer);
        mEmptyText = view.findViewById(android.R.id.empty);
        mLine1 = view.findViewById(R.id.line1);
        return view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApp = (MyApplication) getActivity().getApplication();
        // When setlist features are off, the footer count is hidden and an ad is shown below the
        // list instead.
        if (!mApp.getIsSetlistFeaturesEnabled()) {
            mFooter.setVisibility(View.GONE);
        }
        if (!mApp.getIsSetlistFeaturesEnabled()){

            mAdView = getActivity().findViewById(R.id.adView);
            // The list is re-laid out above the activity's adView so the banner does not cover the
            // last rows.
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT
                    );
            layoutParams.addRule( RelativeLayout.ABOVE, R.id.adView);
            mListView.setLayoutParams(layoutParams);
            mAdView.setVisibility(View.VISIBLE);
            // Create an ad request. Check logcat output for the hashed device ID to
            // get test ads on a physical device. e.g.
            // "Use AdRequest.Builder.addTestDevice("ABCDEF012345") to get test ads on this device."
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("63F6C0735769D680AAE6955A5EC522B7")
                    .build();

            // Start loading the ad in the background.
            mAdView.loadAd(adRequest);
        }
        mEmptyText.setText(getString(R.string.empty_taglist));

        // Starts with no cursor; onLoadFinished swaps in the query result.
        mTagAdapter = new TagAdapter(getActivity(), null, true, mApp.getTheTheme(), mApp.getTheListSize());
        mTagAdapter.setTagListDelegate(this);
        setListAdapter(mTagAdapter);

        // An id of -1 marks a new tag, which is inserted; any other id updates the existing row.
        // The list then shows progress and the loader reruns to pick up the change.
        mTagDialogListener = new TagDialogListener() {
            @Override
            public void okButtonSelected(Tag item) {
                if (item.getID() == -1 ) {
                    TagDBAdapter.insertTag(getActivity().getContentResolver(),item.getName(),-1L);
                } else {
                    TagDBAdapter.updateTag(getActivity().getContentResolver(), item);
                }
                setListShown(false,true);
                getLoaderManager().restartLoader(TAG_LOADER, null, TagListFragment.this);
            }
        };
        // A tag dialog that the system restored, as after a rotation, gets the new listener.
        TagDialogFragment openDialog = (TagDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("tag_dialog");
        if (openDialog != null) openDialog.setTagDialogListener(mTagDialogListener);

        // The empty bundle has no "sort" key, so onCreateLoader falls back to "name asc".
        setListShown(false,true);
        Bundle bundle = new Bundle();
        getLoaderManager().restartLoader(TAG_LOADER, bundle, this);
        getActivity().invalidateOptionsMenu();
        // The fragment survives configuration changes, while the listener is rebuilt and
        // reattached to any open dialog above.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    TagDialogListener mTagDialogListener;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Adding passes a null tag, which newInstance turns into id -1 and so an insert.
        switch (item.getItemId()) {
            case R.id.menu_addtag:
                showTagDialog(null);
                return true;
        }
        return false;
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Builds the Tag from the cursor row at the tapped position and opens its songs by passing
        // the tag's id as "tagId".
        Tag tag = TagDBAdapter.getTagItemFromCursor((Cursor) l.getItemAtPosition(position));
        mSelectedTag = tag;
        Intent tagSongListIntent = new Intent(getActivity(), TagSongsActivity.class);
        tagSongListIntent.putExtra("tagId", tag.getID());
        tagSongListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(tagSongListIntent);
    }

    /**
     * show=false hides the list and empty text, shows progress and clears the footer line.
     * show=true hides progress and shows either the list or the empty text: (true, false) shows
     * the list, (true, true) shows "no tags".
     */
    public void setListShown(boolean show, boolean empty) {
        mListView.setVisibility(show ? View.VISIBLE : View.GONE);
        mEmptyText.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoader.setVisibility(show ? View.GONE : View.VISIBLE);

        if(!show){
            mLine1.setText("");
        } else {
            mListView.setVisibility(!empty ? View.VISIBLE : View.GONE);
            mEmptyText.setVisibility(!empty ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // A caller can override ordering with a "sort" string in the bundle.
        String sort = "name asc";
        if (bundle != null && bundle.getString("sort") != null)
            sort = bundle.getString("sort");
        return new CursorLoader(getActivity(),
                TagProvider.CONTENT_URI,
                TagDBAdapter.allColumsProjection,// Columns to return
                "(deleted != 1 or deleted IS NULL)", // Selection clause
                null,  // Selection arguments
                sort
        );
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves the progress area showing.
        if (data != null) {
            updateFooterItems(data);
            if (mTagAdapter != null)
                mTagAdapter.swapCursor(data);
            setListShown(true, data.getCount() == 0);
        }
    }

    @Override
    public void createOptionsMenu(Menu menu, MenuInflater inflater, Boolean darkTheme) {
        menu.add(Menu.NONE, R.id.menu_addtag, Menu.NONE, getString(R.string.create_tag)).setIcon((darkTheme ? R.drawable.ic_add_inverse : R.drawable.ic_add_dark)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    private void updateFooterItems(Cursor c) {
        // Only runs when the footer is visible and the fragment is attached, since it needs the
        // activity for strings.
        if (mApp.getIsSetlistFeaturesEnabled() && getActivity() != null) {
            int count = 0;
            if (c != null) {
                count = c.getCount();
            }
            // One row gives "1 " plus the singular string; 0 or 3 rows use the plural.
            mLine1.setText(String.valueOf(count) + " " + ((count == 1) ? getActivity().getString(R.string.tag) : getActivity().getString(R.string.tags)));
        }
    }

    /**
     * The "tag_dialog" tag is what onActivityCreated looks up to reattach the listener after
     * recreation.
     */
    void showTagDialog(Tag tag) {
        TagDialogFragment fragment = TagDialogFragment.newInstance(tag);
        fragment.setTagDialogListener(mTagDialogListener);
        fragment.show(getActivity().getSupportFragmentManager(), "tag_dialog");
    }

    /**
     * Edits one Tag's name; saving passes the Tag to mListener, which must be set before Save is
     * tapped.
     */
    public static class TagDialogFragment extends DialogFragment implements View.OnClickListener, TextWatcher {
        public TagDialogListener mListener;
        Button mSaveButton;
        Button mCancelButton;
        FormEditText mTextTagName;
        Tag mTag;
        Context mContext;
        public void setTagDialogListener(TagDialogListener listener) {
            mListener = listener;
        }
        /**
         * Only the id goes into the arguments, so the dialog reloads the tag itself and survives
         * recreation. -1 means a new tag.
         */
        static TagDialogFragment newInstance(Tag tag) {
            TagDialogFragment fragment = new TagDialogFragment();

            // Supply input as an argument.
            Bundle args = new Bundle();
            if (tag != null) {
                args.putLong("tagId", tag.getID());
            } else {
                //Empty Tag
                args.putLong("tagId", -1);
            }
            fragment.setArguments(args);

            return fragment;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.dialog_tag, container, false);
            mSaveButton = v.findViewById(R.id.save);
            mSaveButton.setOnClickListener(this);
            mCancelButton = v.findViewById(R.id.cancel);
            mCancelButton.setOnClickListener(this);
            mTextTagName = v.findViewById(R.id.tag_name);
            Bundle bundle = getArguments();
            // An existing id is reloaded from the provider; -1 builds a new Tag with id -1, an
            // empty name and the current UTC date.
            Long tagId = bundle.getLong("tagId", -1);
            if (tagId != -1) {
                mTag = TagDBAdapter.getTagByID(getActivity().getContentResolver(), tagId);
            }else {
                mTag = new Tag(-1L, "", -1L, DateConverter.getCurrentUTCDate(), 0L);
            }
            mTextTagName.addTextChangedListener(this);

            Dialog d = this.getDialog();
            // Existing names are prefilled under the edit title. An empty name switches to the
            // create title and disables Save until text is typed.
            if (mTag != null) {
                d.setTitle(R.string.edit_name);
                if (!mTag.getName().isEmpty()) {
                    mTextTagName.setText(mTag.getName());
                } else {
                    d.setTitle(R.string.create_tag);
                    mSaveButton.setEnabled(false);
                }
            }
            if (d != null) {
                mContext = d.getContext();
            }

            return v;
        }

        @Override
        public void onClick(View v) {

            if(v == mSaveButton) {
                // FormEditText's validation keeps the dialog open on invalid input; nothing is
                // saved.
                if (!mTextTagName.testValidity())
                    return;
                mTag.setName(mTextTagName.getText().toString());
                mListener.okButtonSelected(mTag);
                dismiss();
            }
            if(v == mCancelButton)
                dismiss();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Save is enabled only while the field holds at least one character.
            if (mTextTagName.getText().toString().isEmpty()) {
                mSaveButton.setEnabled(false);
            } else {
                mSaveButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Callback through which the dialog hands back the edited Tag; TagListFragment decides between
     * insert and update.
     */
    public interface TagDialogListener {
        void okButtonSelected(Tag tag);
    }

    @Override
    public boolean removeTag(Long tagID) {
        boolean result = false;
        if (TagDBAdapter.removeTag(getActivity().getContentResolver(), tagID)) {
            setListShown(false,true);
            getActivity().getContentResolver().notifyChange(SongProvider.CONTENT_URI, null);
            result = true;
        }

        return result;
    }

    @Override
    public void editTag(Long id) {
        // Reloads the tag by id and opens the same dialog under the same tag as showTagDialog; an
        // unknown id only logs an error.
        Tag tag = TagDBAdapter.getTagByID(getActivity().getContentResolver(), id);
        if (tag != null) {
            TagDialogFragment fragment = TagDialogFragment.newInstance(tag);
            fragment.setTagDialogListener(mTagDialogListener);
            fragment.show(getActivity().getSupportFragmentManager(), "tag_dialog");
        } else {
            Log.e(this.getClass().toString(), "Tag returned null while editing. It should not");
        }
    }
}

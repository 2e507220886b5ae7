/*
 * Drives the tag screen of MainActivity under Robolectric. Tags and songs are written straight
 * into the store first, then the test checks the list, its rows, the add and edit dialog, the
 * footer and the tag's song screen. Most tests call startWithTags to launch the app and wait for
 * the list to settle, then act on row views built by the list's adapter. Changes made from the
 * screen are polled with waitUntil rather than asserted at once. Where the test expects a direct
 * write, the database itself is read right after the click.
 */
package com.app.slh.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.slh.AppTest;
import com.app.slh.MainActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.TagSongsActivity;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.data.TagDBAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

public class TagsTest extends AppTest {

    /** Starts the app and waits until the Tags screen lists that many tags. */
    private ListView startWithTags(final int count) throws Exception {
        MainActivity activity = startApp();
        final ListView list = activity.findViewById(android.R.id.list);
        // Waits on both the row count and the hidden progress area. For a count of zero, the count
        // alone could match an adapter that has not loaded yet, so the progress check keeps the
        // test from passing early.
        waitUntil(() -> list.getAdapter().getCount() == count && !activity.findViewById(R.id.progress_area).isShown());
        return list;
    }

    private static String nameAt(ListView list, int position) {
        // The item is cast to a Cursor, so the adapter must hand back its cursor for the row;
        // column 1 holds the tag name, as the sorted-name assertions rely on.
        return ((Cursor) list.getItemAtPosition(position)).getString(1);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row with no view to recycle. It isn't attached to the list, but clicks on
        // its edit and remove buttons still act, which the edit and remove tests rely on.
        return list.getAdapter().getView(position, null, list);
    }

    private TagListFragment.TagDialogFragment dialog(ListView list) {
        // Showing a DialogFragment commits its transaction later on the main looper, so the looper
        // is idled before the lookup, or findFragmentByTag would give null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The list's context is taken to be the MainActivity that hosts it.
        MainActivity activity = (MainActivity) list.getContext();
        return (TagListFragment.TagDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_dialog");
    }

    @Test
    public void listsStoredTagsByNameButNotDeletedOnes() throws Exception {
        // Rock is stored before Blues, so the order asserted below comes from sorting by name, not
        // from insertion.
        TagDBAdapter.insertTag(resolver, "Rock", -1L);
        TagDBAdapter.insertTag(resolver, "Blues", -1L);
        // A tag that is inserted and then removed must not be listed, so two rows are expected,
        // not three.
        TagDBAdapter.removeTag(resolver, TagDBAdapter.insertTag(resolver, "Gone", -1L));
        ListView list = startWithTags(2);
        assertEquals("Blues", nameAt(list, 0));
        assertEquals("Rock", nameAt(list, 1));
        // Checks the built row as well as the cursor, so the adapter must bind the name into
        // tag_row_name.
        assertEquals("Rock", ((TextView) row(list, 1).findViewById(R.id.tag_row_name)).getText().toString());
        View root = list.getRootView();
        // Without the setlist-features flag that the last test sets, the footer stays hidden and
        // the ad banner shows.
        assertFalse(root.findViewById(R.id.footer).isShown());
        assertTrue(root.findViewById(R.id.adView).isShown());
    }

    @Test
    public void showsTheEmptyTextWithoutTags() throws Exception {
        ListView list = startWithTags(0);
        TextView empty = list.getRootView().findViewById(android.R.id.empty);
        assertTrue(empty.isShown());
        // The expected text is read from resources rather than written out, so it matches the
        // empty_taglist string whatever its wording.
        assertEquals(list.getContext().getString(R.string.empty_taglist), empty.getText().toString());
    }

    @Test
    public void addsATag() throws Exception {
        ListView list = startWithTags(0);
        shadowOf((MainActivity) list.getContext()).clickMenuItem(R.id.menu_addtag);
        View dialog = dialog(list).getView();
        View save = dialog.findViewById(R.id.save);
        // Save starts disabled and turns on once the name field has text, so an empty name can't
        // be saved from the dialog.
        assertFalse(save.isEnabled());
        ((EditText) dialog.findViewById(R.id.tag_name)).setText("Jazz");
        assertTrue(save.isEnabled());
        save.performClick();
        // The new tag is polled for in the list instead of being asserted right after the click.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Jazz", nameAt(list, 0));
    }

    @Test
    public void editsATag() throws Exception {
        // The id is kept so the tag can be read back from the store after the edit.
        Long id = TagDBAdapter.insertTag(resolver, "Rock", -1L);
        ListView list = startWithTags(1);
        row(list, 0).findViewById(R.id.tag_row_edit).performClick();
        View dialog = dialog(list).getView();
        EditText name = dialog.findViewById(R.id.tag_name);
        // The edit dialog opens filled with the row's current name.
        assertEquals("Rock", name.getText().toString());
        name.setText("Folk");
        dialog.findViewById(R.id.save).performClick();
        // The rename is checked in the store right after the click; the list is then waited on
        // until its row shows the new name.
        assertEquals("Folk", TagDBAdapter.getTagByID(resolver, id).getName());
        waitUntil(() -> "Folk".equals(nameAt(list, 0)));
    }

    @Test
    public void removesATag() throws Exception {
        TagDBAdapter.insertTag(resolver, "Rock", -1L);
        Long blues = TagDBAdapter.insertTag(resolver, "Blues", -1L);
        ListView list = startWithTags(2);
        // Row 1 is Rock, since Blues sorts first; removing it leaves Blues alone.
        row(list, 1).findViewById(R.id.tag_row_remove).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Blues", nameAt(list, 0));
        TagListFragment screen = (TagListFragment) ((MainActivity) list.getContext()).getSupportFragmentManager().findFragmentById(R.id.container);
        // Calling the fragment's removeTag directly for the remaining stored tag reports true.
        assertTrue(screen.removeTag(blues));
    }

    @Test
    public void savesATagAfterTheScreenTurns() throws Exception {
        // Built with a controller rather than startApp so the activity can be recreated, as on a
        // configuration change.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.menu_addtag);
        // Lets the dialog's show transaction commit before recreate, so there is a dialog for the
        // fragment manager to restore.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After recreate, the list and the dialog are looked up in the new activity, so saving
        // from the restored dialog must still reach the new screen.
        ListView list = controller.recreate().get().findViewById(android.R.id.list);
        View dialog = dialog(list).getView();
        ((EditText) dialog.findViewById(R.id.tag_name)).setText("Jazz");
        dialog.findViewById(R.id.save).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 1);
    }

    private Long song(String name, Long tagID, int deleted) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("deleted", deleted);
        // The provider's insert returns a URI whose last segment is the new row id.
        Long id = Long.valueOf(resolver.insert(SongProvider.CONTENT_URI, values).getLastPathSegment());
        // A null tag is passed as an empty tag list, which links the song to no tag.
        TagDBAdapter.addSongTags(resolver, id, tagID == null ? "" : TagDBAdapter.getTagByID(resolver, tagID).getName());
        return id;
    }

    @Test
    public void clickOpensTheTagsSongs() throws Exception {
        Long rock = TagDBAdapter.insertTag(resolver, "Rock", -1L);
        song("Tagged", rock, 0);
        song("Untagged", null, 0);
        // Of the three songs, only Tagged is both linked to Rock and not deleted, so the opened
        // screen must list exactly one.
        song("Deleted", rock, 1);
        ListView list = startWithTags(1);
        // The click passes the tag's id as the item id; the intent this starts must carry what
        // TagSongsActivity needs to show that tag's songs.
        list.performItemClick(row(list, 0), 0, rock);
        Intent started = shadowOf((MainActivity) list.getContext()).getNextStartedActivity();
        assertEquals(TagSongsActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric records started activities instead of launching them, so TagSongsActivity is
        // built here from the captured intent.
        ListAdapter songs = Robolectric.buildActivity(TagSongsActivity.class, started).setup().get().getListAdapter();
        assertEquals(1, songs.getCount());
        assertEquals("Tagged", ((Cursor) songs.getItem(0)).getString(1));
    }

    @Test
    public void footerCountsTagsWhenSetlistFeaturesArePaid() throws Exception {
        // The paid flag is a private field of MyApplication. It is set by reflection on the
        // running app before the screen starts.
        Field paid = MyApplication.class.getDeclaredField("mIsSetlistFeaturesEnabled");
        paid.setAccessible(true);
        paid.setBoolean(app, true);
        TagDBAdapter.insertTag(resolver, "Rock", -1L);
        ListView list = startWithTags(1);
        // With one tag, the footer reads the singular form.
        assertEquals("1 tag", ((TextView) list.getRootView().findViewById(R.id.line1)).getText().toString());
        assertFalse(list.getRootView().findViewById(R.id.adView).isShown());
    }
}

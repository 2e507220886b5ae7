/*
 * Hosts one screen fragment at a time in R.id.container and builds the options menu from it: the
 * current screen adds its own items first, then the four fixed items follow. Picking a fixed item
 * swaps the screen or opens the import/export dialog; any other item is passed on to the current
 * screen. The dialog gathers a folder and tags and hands them to ImportExportService, and its
 * folder field can be filled from a document-tree picker whose answer returns through
 * onActivityResult.
 */
package com.app.slh;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.app.slh.Fragments.INavDrawerFragment;
import com.app.slh.Fragments.SyncFragment;
import com.app.slh.Fragments.TagListFragment;
import com.app.slh.services.ImportExportService;

/**
 * Shows the Tags screen first and the Sync screen on request. The options menu holds the current
 * screen's items, the screen switches, and Import and Export.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Request code that onActivityResult matches to recognise the folder picker's answer.
     */
    static final int REQUEST_FOLDER = 3001;
    private boolean mDarkTheme;
    /**
     * Folder field of the most recently opened dialog, kept so the picker's result can be written
     * into it; null until a dialog has been shown.
     */
    private EditText mFolderField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView for it to apply to this
        // activity's views.
        mDarkTheme = "dark".equals(((MyApplication) getApplication()).getTheTheme());
        if (mDarkTheme) setTheme(android.R.style.Theme_Material);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On re-creation the fragment manager restores the previous screen, so a fresh Tags screen
        // is added only on first start.
        if (savedInstanceState == null) showScreen(new TagListFragment());
    }

    void showScreen(Fragment screen) {
        // commitNow runs the swap at once, so the menu rebuild that follows already sees the new
        // screen through currentScreen.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).commitNow();
        invalidateOptionsMenu();
    }

    private Fragment currentScreen() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Fragment screen = currentScreen();
        // A screen that does not implement INavDrawerFragment adds no items, and only the fixed
        // items appear.
        if (screen instanceof INavDrawerFragment) {
            ((INavDrawerFragment) screen).createOptionsMenu(menu, getMenuInflater(), mDarkTheme);
        }
        menu.add(Menu.NONE, R.id.menu_tags, Menu.NONE, R.string.tags_screen);
        menu.add(Menu.NONE, R.id.menu_sync, Menu.NONE, R.string.sync);
        menu.add(Menu.NONE, R.id.menu_import, Menu.NONE, R.string.import_songs);
        menu.add(Menu.NONE, R.id.menu_export, Menu.NONE, R.string.export_songs);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_tags) {
            showScreen(new TagListFragment());
        } else if (id == R.id.menu_sync) {
            showScreen(SyncFragment.newInstance());
        } else if (id == R.id.menu_import || id == R.id.menu_export) {
            showImportExportDialog(id == R.id.menu_import);
        } else {
            // SyncFragment has no options menu of its own, so its items reach it only this way.
            Fragment screen = currentScreen();
            // Returns false when the container is empty, leaving the item unhandled.
            return screen != null && screen.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Asks for the folder (a local path, "[DROPBOX]/folder" or a picked tree) and the tags. */
    private void showImportExportDialog(final boolean isImport) {
        View view = getLayoutInflater().inflate(R.layout.dialog_import_export, null);
        mFolderField = view.findViewById(R.id.import_export_folder);
        final EditText tags = view.findViewById(R.id.import_export_tags);
        view.findViewById(R.id.choose_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER);
            }
        });
        new AlertDialog.Builder(this)
                .setTitle(isImport ? R.string.import_songs : R.string.export_songs)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ImportExportService.startImportExport(MainActivity.this, isImport,
                                mFolderField.getText().toString(), tags.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FOLDER && resultCode == RESULT_OK && data != null && mFolderField != null) {
            // The picked tree's content URI goes in as text, so the service receives it in the
            // same field as a typed path.
            mFolderField.setText(data.getData().toString());
        }
    }
}

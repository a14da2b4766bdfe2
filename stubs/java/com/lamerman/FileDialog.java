/*
 * A stand-in for the com.lamerman file-dialog library, which no registry here serves. It holds
 * only what the app uses: started for a result with START_PATH and SELECTION_MODE, it lets the
 * user walk the folders and hands back the tapped file's absolute path as RESULT_PATH.
 */
package com.lamerman;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileDialog extends ListActivity {
	public static final String START_PATH = "START_PATH";
	public static final String RESULT_PATH = "RESULT_PATH";
	public static final String SELECTION_MODE = "SELECTION_MODE";

	private File vCurrentPath = null;
	// One entry per row, in the order shown; the ".." row holds the parent folder.
	private ArrayList<File> vEntries = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFolder(new File(getIntent().getStringExtra(START_PATH)));
	}

	/**
	 * Lists the folders first, then the files, each sorted by name. Folder names end in "/". An
	 * unreadable or missing folder shows no entries.
	 */
	private void showFolder(File folder) {
		vCurrentPath = folder;
		setTitle(folder.getAbsolutePath());

		ArrayList<File> folders = new ArrayList<File>();
		ArrayList<File> files = new ArrayList<File>();
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					folders.add(child);
				else
					files.add(child);
			}
		}
		Comparator<File> byName = new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		};
		Collections.sort(folders, byName);
		Collections.sort(files, byName);

		vEntries.clear();
		ArrayList<String> names = new ArrayList<String>();
		if (folder.getAbsoluteFile().getParentFile() != null) {
			vEntries.add(folder.getAbsoluteFile().getParentFile());
			names.add("..");
		}
		for (File f : folders) {
			vEntries.add(f);
			names.add(f.getName() + "/");
		}
		for (File f : files) {
			vEntries.add(f);
			names.add(f.getName());
		}

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File entry = vEntries.get(position);
		if (entry.isDirectory()) {
			showFolder(entry);
		} else {
			Intent result = new Intent();
			result.putExtra(RESULT_PATH, entry.getAbsolutePath());
			setResult(RESULT_OK, result);
			finish();
		}
	}
}

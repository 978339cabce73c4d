/*
 * Lists the picture or video files of one folder in a grid and lets the user open one or select
 * several and delete them. The "type" extra picks the media kind, and refreshFileList loads the
 * paths together with the arrays that run in step with them: selection flags, and for videos a
 * thumbnail and duration text per file. The adapter reads all of these by position, so they are
 * rebuilt together. In browse mode a tap starts PreviewActivity or ReplayActivity with the path.
 * In edit mode a tap flips that file's flag, and confirming delete removes the marked files,
 * reloads the list and returns to browse mode.
 */
package com.belveza.yeeplane.activity.fpvHT.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.util.FileUtil;
import com.belveza.yeeplane.activity.fpvHT.util.TransformUtil;
import com.belveza.yeeplane.activity.fpvHT.util.UIUtil;
import com.squareup.picasso.Picasso;

import java.io.File;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MediaListActivity extends Activity implements View.OnClickListener {

	/**
	 * Sets the cell size: the first value from UIUtil.getScreenSize is divided by this, so 1080
	 * gives an imageWidth of 180.
	 */
	private static final int GRID_COLUMNS = 6;

	private static final int BROWSE = 0, EDIT = 1;

	// mediaType: 0 = pictures, 1 = videos
	private int mediaType, operationMode;

	/**
	 * select[i] marks files[i]. refreshFileList replaces it whenever it replaces files, so the two
	 * lengths always match.
	 */
	private boolean[] select;
	/**
	 * The number of true entries in select, shown as "selected/total". Only countSelected,
	 * selectAll and unselectAll change it.
	 */
	private int selectedNum;

	// Edit bar
	private View editBar;
	private TextView selected, edit;
	private AlertDialog deleteWarning;

	/**
	 * One retriever, reused for every video during refreshFileList.
	 */
	private FFmpegMediaMetadataRetriever metadataRetriever;

	private String[] files;
	private GridView gridHolder;
	private MyGridViewAdapter adapter;
	private int imageWidth;

	// Video only
	private String[] videoLength;
	/**
	 * Filled only when mediaType is 1. getView reads these arrays only in its video branch.
	 */
	private Bitmap[] thumbnail;

	private LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_list_layout);
		init();
	}

	private void init() {
		operationMode = BROWSE;

		// With no extra the value defaults to 0, which lists pictures.
		mediaType = getIntent().getIntExtra("type", 0);

		if (mediaType == 1)
			((TextView) findViewById(R.id.title))
					.setText(getString(R.string.videos));

		inflater = LayoutInflater.from(this);

		imageWidth = UIUtil.getScreenSize(this)[0] / GRID_COLUMNS;

		editBar = findViewById(R.id.edit_bar);
		selected = (TextView) findViewById(R.id.selected);
		edit = (TextView) findViewById(R.id.edit);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.edit).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);
		findViewById(R.id.select_all).setOnClickListener(this);

		DialogInterface.OnClickListener deleteDialogOnClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// With nothing marked, confirming only closes the dialog and the activity
					// stays in edit mode.
					if (selectedNum > 0) {
						for (int i = 0; i != select.length; i++)
							if (select[i]) {
								File f = new File(files[i]);
								if (f.exists())
									f.delete();
							}
						// The list is reloaded first so that files and select describe only what
						// is left. Leaving edit mode then calls notifyDataSetChanged, which
						// redraws the grid with the new count.
						refreshFileList();
						switchOperationMode();
					}
					dialog.dismiss();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				default:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.hint_delete_files);
		builder.setPositiveButton(R.string.confirm, deleteDialogOnClickListener);
		builder.setNegativeButton(R.string.cancel, deleteDialogOnClickListener);
		deleteWarning = builder.create();

		metadataRetriever = new FFmpegMediaMetadataRetriever();

		// This must run before the adapter is attached, because getCount reads files.length.
		refreshFileList();

		adapter = new MyGridViewAdapter();

		gridHolder = (GridView) findViewById(R.id.list_holder);
		gridHolder.setAdapter(adapter);
		gridHolder.setOnItemClickListener(new MyOnItemClickListener());
	}

	/**
	 * Flips between browse and edit. Entering edit clears every mark, so a fresh edit session
	 * starts at "0/n".
	 */
	private void switchOperationMode() {
		if (operationMode == BROWSE) {
			operationMode = EDIT;
			unselectAll();
			selected.setText(selectedNum + "/" + files.length);
			editBar.setVisibility(View.VISIBLE);
			edit.setText(R.string.cancel);
		} else {
			operationMode = BROWSE;
			editBar.setVisibility(View.INVISIBLE);
			edit.setText(R.string.edit);
		}
		adapter.notifyDataSetChanged();
	}

	private void unselectAll() {
		selectedNum = 0;
		for (int i = 0; i != select.length; i++)
			select[i] = false;
		selected.setText(selectedNum + "/" + select.length);
	}

	private void selectAll() {
		selectedNum = select.length;
		for (int i = 0; i != select.length; i++)
			select[i] = true;
		selected.setText(selectedNum + "/" + select.length);
	}

	/**
	 * Recounts from scratch after a single tap changes one flag.
	 */
	private void countSelected() {
		selectedNum = 0;
		for (boolean aSelect : select)
			if (aSelect)
				selectedNum++;
		selected.setText(selectedNum + "/" + select.length);
	}

	/**
	 * Runs on the calling thread and opens each video in turn to take a frame and its duration, so
	 * the time grows with the number of videos. A fresh select array is all false, so the counter
	 * shows "0/n".
	 */
	private void refreshFileList() {
		files = FileUtil.getFilesInFolder(mediaType);
		select = new boolean[files.length];
		countSelected();

		if (mediaType == 1) {

			thumbnail = new Bitmap[files.length];
			videoLength = new String[files.length];

			String rawLen;
			for (int i = 0; i != files.length; i++) {
				metadataRetriever.setDataSource(files[i]);
				thumbnail[i] = metadataRetriever.getFrameAtTime();
				rawLen = metadataRetriever
						.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
				// The duration metadata is in milliseconds; TransformUtil.ms2sec turns it into the
				// text shown on the cell.
				videoLength[i] = TransformUtil.ms2sec(rawLen);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.edit:
			switchOperationMode();
			break;

		case R.id.delete:
			deleteWarning.show();
			break;

		case R.id.select_all:
			// Works as a toggle. With 3 of 5 marked, all 5 become marked; with 5 of 5, all are
			// cleared. An empty list gives 0 < 0, which is false, so it clears.
			if (selectedNum < files.length) {
				selectAll();
				adapter.notifyDataSetChanged();
			} else {
				unselectAll();
				adapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}

	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Updates the tapped cell's checkbox and shade directly instead of redrawing the whole
			// grid.
			if (operationMode == EDIT) {
				((CheckBox) view.findViewById(R.id.checkbox))
						.setChecked(!select[position]);
				// Flips the flag for this position.
				select[position] = select[position] ? false : true;
				view.findViewById(R.id.shadow_selected).setVisibility(
						select[position] ? View.VISIBLE : View.INVISIBLE);
				countSelected();
			} else {
				Intent intent;
				if (mediaType == 0)
					intent = new Intent(MediaListActivity.this,
							PreviewActivity.class);
				else
					intent = new Intent(MediaListActivity.this,
							ReplayActivity.class);
				// The path is handed to the opened screen through the "path" extra.
				intent.putExtra("path", files[position]);
				startActivity(intent);
			}
		}
	}

	private class MyGridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return files.length;
		}

		@Override
		public Object getItem(int position) {
			return files[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled views keep their earlier state, so every branch below sets the image and
			// the visibility of the selection layer again.
			View v = convertView == null ? inflater.inflate(
					R.layout.media_item, null) : convertView;

			// Pictures are loaded from disk by Picasso as a centre-cropped square of imageWidth.
			// Videos use the thumbnail built ahead of time.
			if (mediaType == 0)
				Picasso.with(MediaListActivity.this)
						.load(new File(files[position]))
						.resize(imageWidth, imageWidth).centerCrop()
						.into((ImageView) v.findViewById(R.id.image));
			else {
				v.findViewById(R.id.video_entry).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.image))
						.setImageBitmap(thumbnail[position]);
				((TextView) v.findViewById(R.id.video_length))
						.setText(videoLength[position]);
			}

			if (operationMode == EDIT) {
				v.findViewById(R.id.select_layer).setVisibility(View.VISIBLE);
				((CheckBox) v.findViewById(R.id.checkbox))
						.setChecked(select[position]);
				v.findViewById(R.id.shadow_selected).setVisibility(
						select[position] ? View.VISIBLE : View.INVISIBLE);
			} else
				v.findViewById(R.id.select_layer).setVisibility(View.INVISIBLE);

			return v;
		}

	}
}

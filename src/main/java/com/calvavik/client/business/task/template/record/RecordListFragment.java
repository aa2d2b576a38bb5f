/*
 * Builds the list once in onCreateView from RecordingFragemnt's static mTaskInfoDataList, keeping
 * only the entries whose MP3 path is set and whose file exists, and shows a toast when none
 * qualify. Each row shows the entry's queue sentence and question text, and its replay button
 * plays that MP3 through one MediaPlayer the fragment holds until onDestroy.
 */
package com.calvavik.client.business.task.template.record;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * The recorded prompts of the recording screen (those whose MP3 exists), each with a replay
 * button.
 */
public final class RecordListFragment extends BaseFragment {
	private static final String TAG = RecordListFragment.class.getSimpleName();
	/**
	 * Created on the first replay and reused by every later one.
	 */
	private MediaPlayer mediaPlayer;

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootView = super.onCreateView(inflater, container, savedInstanceState);
		// Not attached here; addContentView adds it under the base layout.
		View view = inflater.inflate(R.layout.record_list, container, false);
		addContentView(view);
		// The back control closes this fragment.
		view.findViewById(R.id.choose_city_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ArrayList<RecordInfo> recorded = new ArrayList<RecordInfo>();
		// The static list is read only here, so recordings made later show up only when the view
		// is built again.
		if (RecordingFragemnt.mTaskInfoDataList != null) {
			for (RecordInfo info : RecordingFragemnt.mTaskInfoDataList) {
				// A null path is skipped before any File is made from it.
				if (info.getRecordMp3Path() != null && new File(info.getRecordMp3Path()).exists()) {
					recorded.add(info);
				}
			}
		}
		// The empty list is still set below, so the toast comes with an empty list.
		if (recorded.isEmpty()) {
			showToast(R.string.not_record);
		}
		((ListView) view.findViewById(R.id.record_list_listview)).setAdapter(
				new ArrayAdapter<RecordInfo>(getActivity(), R.layout.record_list_item, recorded) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// Recycled rows are reused; every view in them is bound again below.
						View row = convertView != null ? convertView
								: LayoutInflater.from(getContext()).inflate(R.layout.record_list_item, parent, false);
						// Final so the click listener keeps this row's entry; binding a recycled
						// row replaces the listener it had.
						final RecordInfo info = getItem(position);
						((TextView) row.findViewById(R.id.record_list_name)).setText(info.getQueueSentence());
						((TextView) row.findViewById(R.id.record_list_content)).setText(info.getQuestionStr());
						row.findViewById(R.id.record_list_replay).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								play(info.getRecordMp3Path());
							}
						});
						return row;
					}
				});
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.recording);
	}

	private void play(String path) {
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			}
			// reset returns the player to idle, stopping a clip that is still playing, so a new
			// source can be set.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			// prepare is synchronous and blocks the calling thread until the file is ready.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			// A missing or unreadable file is only logged, and nothing plays.
			DebugLog.e(TAG, "play()", e);
		}
	}

	@Override
	public void onDestroy() {
		if (mediaPlayer != null) {
			// Releases the player's native resources; the null lets a later play create a new
			// player.
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}
}

/*
 * Builds the audio-response learning item. For each response it adds a text line and a row holding
 * a play-model button, a hold-to-record button, a play-back button and a count label, then an
 * empty spacer whose height the page sets. Playback uses the inherited
 * startAudioPlaying/stopAudioPlaying. Recording uses one MediaRecorder at a time, writing a
 * per-response .3gp file in the app's files directory. Each finished recording increments that
 * response's entry in the StudyRecord JSON held by the hosting CourseLearnActivity and refreshes
 * its label. The optional callback learns of touches, playback and recording.
 */
package com.syrarel.umooctea.view;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.umooctea.activity.CourseLearnActivity;
import com.syrarel.umooctea.model.view.LessonLEIAudioResponse;
import com.syrarel.umooctea.model.view.LessonLEIAudioResponseItem;
import com.syrarel.umooctea.record.table.StudyRecord;
import com.syrarel.umooctea.util.JsonUtil;
import com.syrarel.umooctea.util.StyleUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Type 17: for each response a text, a button playing the model audio, a hold-to-record button
 * and a button playing the user's own recording. Each finished recording is counted in the page's
 * study record: record = [{"index":i,"recordedCount":n,"score":s}], a recorded response scoring
 * 100.
 */
public class CourseLearnPageLEIAudioResponseItemView extends CourseLearnPageLEIItemView {

	/**
	 * Host hooks. The touch events bracket a press on a record button, the record events bracket a
	 * recorder's life (RecordFinished also follows a failed start), and the play events mirror the
	 * base player.
	 */
	public interface CourseLearnPageLEIAudioResponseItemViewCallback {
		public void onCourseLearnPageLEIAudioResponseItemViewTouchStarted(CourseLearnPageLEIAudioResponseItemView view);

		public void onCourseLearnPageLEIAudioResponseItemViewTouchFinished(CourseLearnPageLEIAudioResponseItemView view);

		public void onCourseLearnPageLEIAudioResponseItemViewTouchPageFinished(CourseLearnPageLEIAudioResponseItemView view);

		public void onCourseLearnPageLEIAudioResponseItemViewTouchPageStarted(CourseLearnPageLEIAudioResponseItemView view);

		public void onCourseLearnPageLEIAudioResponseItemViewPlayStarted(CourseLearnPageLEIAudioResponseItemView view);

		public void onCourseLearnPageLEIAudioResponseItemViewPlayFinished(CourseLearnPageLEIAudioResponseItemView view);

		public void onCourseLearnPageLEIAudioResponseItemViewRecordStarted(CourseLearnPageLEIAudioResponseItemView view);

		public void onCourseLearnPageLEIAudioResponseItemViewRecordFinished(CourseLearnPageLEIAudioResponseItemView view);
	}

	private CourseLearnPageLEIAudioResponseItemViewCallback mCallback;
	private MediaRecorder mAudioRecorder;
	/**
	 * Index of the response being recorded, or -1 when no recorder runs. stopAudioRecording reads
	 * it to know which entry to count.
	 */
	private int mRecordingIndex = -1;
	private View mDirectionView;
	/**
	 * One label per response, in response order, so position i belongs to response i.
	 * countRecording updates labels by that index.
	 */
	private ArrayList<TextView> mCountTextViews = new ArrayList<TextView>();

	public CourseLearnPageLEIAudioResponseItemView(Context context) {
		super(context);
	}

	public void setCourseLearnPageLEIAudioResponseItemViewCallback(CourseLearnPageLEIAudioResponseItemViewCallback callback) {
		mCallback = callback;
	}

	@Override
	protected void onSectionItemLayout() {
		setOrientation(LinearLayout.VERTICAL);
		// The item must be a LessonLEIAudioResponseItem, or the cast throws. A null response list
		// builds only the spacer.
		ArrayList<LessonLEIAudioResponse> responses = ((LessonLEIAudioResponseItem) getLessonSectionItem()).getResponses();
		for (int i = 0; responses != null && i < responses.size(); i++) {
			// Held in finals so that each listener keeps its own response and index.
			final int index = i;
			final LessonLEIAudioResponse response = responses.get(i);

			TextView textView = new TextView(mContext);
			textView.setText(response.getText());
			textView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
			textView.setTextColor(StyleUtil.getLearnPageTextColor());
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
			LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			textParam.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageMargin(), 0);
			addView(textView, textParam);

			LinearLayout row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rowParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
			addView(row, rowParam);

			Button playButton = addButton(row, "听原音");
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stopping first releases any earlier player, including one started by another
					// button, so only one plays at a time. A null view and 0 icons mean no icon is
					// swapped.
					stopAudioPlaying();
					startAudioPlaying(null, response.getAudio(), 0, 0);
				}
			});

			final Button recordButton = addButton(row, "按住录音");
			recordButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// ACTION_DOWN starts a recording, and UP or CANCEL ends it. Returning true
					// claims the whole gesture, so the button receives the matching UP.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (mCallback != null) {
							mCallback.onCourseLearnPageLEIAudioResponseItemViewTouchStarted(CourseLearnPageLEIAudioResponseItemView.this);
						}
						recordButton.setText("松开结束");
						startAudioRecording(index);
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						recordButton.setText("按住录音");
						// When start failed there is no recorder, so stopAudioRecording returns at
						// once and no count is added.
						stopAudioRecording();
						if (mCallback != null) {
							mCallback.onCourseLearnPageLEIAudioResponseItemViewTouchFinished(CourseLearnPageLEIAudioResponseItemView.this);
						}
					}
					return true;
				}
			});

			Button playbackButton = addButton(row, "听录音");
			playbackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The file persists in the files directory, so this plays the latest take from
					// this or an earlier visit. Without a file, the tap only stops any current
					// playback.
					File file = recordFile(index);
					stopAudioPlaying();
					if (file.exists()) {
						startAudioPlaying(null, file.getAbsolutePath(), 0, 0);
					}
				}
			});

			TextView countTextView = new TextView(mContext);
			countTextView.setTextColor(Color.GRAY);
			// The label starts from the count saved in the study record, e.g. "已录2次" after two
			// earlier takes.
			countTextView.setText(String.format("已录%d次", getRecordedCount(index)));
			row.addView(countTextView);
			mCountTextViews.add(countTextView);
		}

		// A zero-height spacer below all the rows; adjustDirectionViewHeight later gives it
		// height.
		mDirectionView = new View(mContext);
		addView(mDirectionView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	/**
	 * Appends a 14sp, wrap-content button to the row, with page spacing on its right.
	 */
	private Button addButton(LinearLayout row, String text) {
		Button button = new Button(mContext);
		button.setText(text);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.setMargins(0, 0, StyleUtil.getLearnPageSpacing(), 0);
		row.addView(button, param);
		return button;
	}

	/**
	 * The page gives the height it has left over to this item, below the responses.
	 */
	public void adjustDirectionViewHeight(int height) {
		// mDirectionView is created in onSectionItemLayout, so this must run after layout, or the
		// field is null.
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mDirectionView.getLayoutParams();
		param.height = height;
		mDirectionView.setLayoutParams(param);
	}

	/**
	 * The name joins course, lesson, section and item ids with the response index, so every take
	 * of one response is written to the same path.
	 */
	private File recordFile(int index) {
		return new File(mContext.getFilesDir(), "lei_record_" + mStoreCourse.getId() + "_" + mLesson.getId() + "_"
				+ mLessonSection.getId() + "_" + getLessonSectionItem().getId() + "_" + index + ".3gp");
	}

	private void startAudioRecording(int index) {
		stopAudioPlaying();
		if (mCallback != null) {
			mCallback.onCourseLearnPageLEIAudioResponseItemViewRecordStarted(this);
		}
		// MediaRecorder requires this order: source, output format, encoder, output file, prepare,
		// start. Calls out of order throw IllegalStateException.
		mAudioRecorder = new MediaRecorder();
		try {
			mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mAudioRecorder.setOutputFile(recordFile(index).getAbsolutePath());
			mAudioRecorder.prepare();
			mAudioRecorder.start();
			// Set only after start succeeds, so a failed start leaves the index at -1.
			mRecordingIndex = index;
		} catch (Exception e) {
			e.printStackTrace();
			mAudioRecorder.release();
			mAudioRecorder = null;
			if (mCallback != null) {
				mCallback.onCourseLearnPageLEIAudioResponseItemViewRecordFinished(this);
			}
		}
	}

	/**
	 * Ends a running recording and counts it in the study record.
	 */
	public void stopAudioRecording() {
		if (mAudioRecorder == null) {
			return;
		}
		// Only a stop that succeeds counts as a recorded take.
		boolean recorded = true;
		try {
			mAudioRecorder.stop();
		} catch (RuntimeException e) {
			// stop right after start leaves no valid file
			recorded = false;
		}
		// Released whether stop succeeded or not. Nulling the field makes a repeated stop return
		// early and lets the next press create a fresh recorder.
		mAudioRecorder.release();
		mAudioRecorder = null;
		if (recorded) {
			countRecording(mRecordingIndex);
		}
		mRecordingIndex = -1;
		if (mCallback != null) {
			mCallback.onCourseLearnPageLEIAudioResponseItemViewRecordFinished(this);
		}
	}

	/**
	 * The record lives in the hosting CourseLearnActivity. With any other context this returns
	 * null, counts stay 0 and takes are not recorded.
	 */
	private StudyRecord studyRecord() {
		return mContext instanceof CourseLearnActivity ? ((CourseLearnActivity) mContext).studyRecord() : null;
	}

	/**
	 * Scans the JSON array for the entry whose index matches. A missing record, no matching entry
	 * or malformed JSON all give 0. E.g. [{"index":1,"recordedCount":3,"score":100}] gives 3 for
	 * index 1 and 0 for index 0.
	 */
	private int getRecordedCount(int index) {
		StudyRecord record = studyRecord();
		if (record == null || record.getRecord() == null) {
			return 0;
		}
		try {
			JSONArray array = new JSONArray(record.getRecord());
			for (int i = 0; i < array.length(); i++) {
				JSONObject jo = array.getJSONObject(i);
				if (JsonUtil.getInt(jo, "index") == index) {
					return JsonUtil.getInt(jo, "recordedCount");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Adds one to the response's recordedCount, creating its entry on first use, and writes the
	 * array string back into the in-memory StudyRecord field.
	 */
	private void countRecording(int index) {
		StudyRecord record = studyRecord();
		if (record == null) {
			return;
		}
		try {
			JSONArray array = record.getRecord() == null || record.getRecord().length() == 0 ? new JSONArray()
					: new JSONArray(record.getRecord());
			JSONObject entry = null;
			// With duplicate entries for one index, the loop keeps the last match.
			for (int i = 0; i < array.length(); i++) {
				if (JsonUtil.getInt(array.getJSONObject(i), "index") == index) {
					entry = array.getJSONObject(i);
				}
			}
			// For a first take the entry starts at 0, so the increment below makes it 1. E.g. []
			// becomes [{"index":0,"recordedCount":1,"score":100}].
			if (entry == null) {
				entry = new JSONObject();
				entry.put("index", index);
				entry.put("recordedCount", 0);
				array.put(entry);
			}
			entry.put("recordedCount", entry.getInt("recordedCount") + 1);
			// Any counted take sets that response's score to a flat 100, whatever was said.
			entry.put("score", 100);
			record.setRecord(array.toString());
			// Updates the label for this index, which relies on mCountTextViews having been built
			// in the same order.
			mCountTextViews.get(index).setText(String.format("已录%d次", entry.getInt("recordedCount")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Relays the base player's start to the host callback.
	 */
	@Override
	protected void onAudioPlayStarted() {
		if (mCallback != null) {
			mCallback.onCourseLearnPageLEIAudioResponseItemViewPlayStarted(this);
		}
	}

	/**
	 * Fires whenever the base class releases a player: on completion, on a button tap, or when
	 * recording begins.
	 */
	@Override
	protected void onAudioPlayFinished() {
		if (mCallback != null) {
			mCallback.onCourseLearnPageLEIAudioResponseItemViewPlayFinished(this);
		}
	}
}

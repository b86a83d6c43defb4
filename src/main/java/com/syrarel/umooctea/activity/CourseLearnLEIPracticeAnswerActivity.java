/*
 * Grades a submitted listening-and-exercise practice item, stores the result and shows it.
 * onCreate finds the item from the intent's position extras and scores each question by its format
 * and type. It writes each question's selections into a JSON array, saves the score and that JSON
 * to a study record, and then hands the item to a practice content view. Audio taps from that view
 * go to startAudioPlaying and stopAudioPlaying. These two methods share one MediaPlayer in
 * mAudioPlayer and its icon in mAudioPlayingView. onPause stops any playback.
 */
package com.syrarel.umooctea.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.model.view.LessonLEIPracticeItem;
import com.syrarel.umooctea.model.view.LessonLEIPracticeQuestion;
import com.syrarel.umooctea.model.view.LessonSection;
import com.syrarel.umooctea.record.dao.StudyRecordDao;
import com.syrarel.umooctea.record.manager.StudyRecordManager;
import com.syrarel.umooctea.record.model.Question;
import com.syrarel.umooctea.record.table.StudyRecord;
import com.syrarel.umooctea.view.CourseLearnPageLEIPracticeItemContentView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseLearnLEIPracticeAnswerActivity extends BaseActivity
{
	private TextView mHeadTextView;
	private TextView mTitleTextView;
	private ScrollView mLearnTestAnswerScrollView;
	private StoreCourse mStoreCourse;
	private ArrayList<LessonSection> mLessonSections;
	private LessonSection mLessonSection;
	private LessonLEIPracticeItem mLessonLEIPracticeItem;
	/**
	 * Set only by startAudioPlaying and cleared only by stopAudioPlaying. A non-null value means a
	 * clip is being prepared or played.
	 */
	private MediaPlayer mAudioPlayer;
	/**
	 * The play/stop icon of the clip in progress. stopAudioPlaying needs it to be non-null,
	 * because it resets the icon before clearing it.
	 */
	private ImageView mAudioPlayingView;

	/**
	 * Each position defaults to -1 when its extra is missing, and that makes the list lookups
	 * below throw.
	 */
	private int mLessonPosition;

	private int mSectionPostion;

	private int mItemPosition;
	
	private int mPagePostion;

	private StudyRecordManager mRecordManager;

	private StudyRecord mStudyRecord;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.courselearnleipracticeansweractivity);

		Intent intent = getIntent();
		mLessonPosition = intent.getIntExtra("GenericActivityCourseLessonPositionInt", -1);
		mSectionPostion = intent.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1);
		mPagePostion = intent.getIntExtra("GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT", -1);
		mItemPosition = intent.getIntExtra("GenericActivityCourseLessonSectionItemPositionInt", -1);
		mStoreCourse = getCourse(intent.getStringExtra("courseID"));
		mLessonSections = mStoreCourse.getCourse().getLessons().get(mLessonPosition).getSections();
		// The section is looked up with the page-position extra, while mSectionPostion is only
		// used for the study-record lookup.
		mLessonSection = mLessonSections.get(mPagePostion);
		mLessonSection.setSubmited(true);
		mLessonLEIPracticeItem = (LessonLEIPracticeItem) mLessonSection.getItems().get(mItemPosition);

		mHeadTextView = (TextView) findViewById(R.id.course_head_textview);
		mTitleTextView = (TextView) findViewById(R.id.course_title_textview);

		mHeadTextView.setText(mStoreCourse.getCourse().getTitle());
		mTitleTextView.setText(R.string.course_learn_lei_practice_answer_activity_title);

		mLearnTestAnswerScrollView = (ScrollView) findViewById(R.id.course_learn_lei_practice_answer_scrollview);

		TextView scoreTextView = (TextView) findViewById(R.id.practice_score_textview);

		List<LessonLEIPracticeQuestion> practiceQuestions = mLessonLEIPracticeItem.getQuestions();
		int trueNum = 0;
		// Holds one object per question, keyed by the question's index as a string. For example,
		// question 0 with selections [2] gives {"0":[2]}. A question with no selections adds an
		// empty object, so the array index still matches the question index.
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < practiceQuestions.size(); i++ )
		{
			LessonLEIPracticeQuestion question = practiceQuestions.get(i);
			
			JSONObject jsonObject = new JSONObject();
			if (question.getSelections() != null)
			{
				try
				{
					jsonObject.put(i + "", new JSONArray(question.getSelections()));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else if (question.getNewSelections() != null)
			{
				try
				{
					jsonObject.put(i + "", new JSONArray(question.getNewSelections()));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			jsonArray.put(jsonObject);
			
			// Old-format questions, those with answers and selections, are graded by list
			// equality. Otherwise the new-format lists are graded by type. Types 1, 2 and 4 use
			// list equality, type 3 uses per-blank matching and type 5 uses non-emptiness. Any
			// other type scores nothing.
			if (question.getAnswers() != null && question.getSelections() != null)
			{
				if (question.getAnswers().equals(question.getSelections()))
				{

					trueNum++ ;
				}
			}
			else if (question.getNewAnswers() != null && question.getNewSelections() != null)
			{
				if (question.getType() == 1)
				{
					if (question.getNewAnswers().equals(question.getNewSelections()))
					{
						trueNum++;
					}
				}
					
				else if (question.getType() == 2)
				{
					if (question.getNewAnswers().equals(question.getNewSelections()))
					{
						trueNum++;
					}
				}
				else if (question.getType() == 3)
				{
					// Every blank must match one of its "|"-separated accepted answers
					boolean check = true;
					// Walks the accepted answers, so newSelections must have at least as many
					// entries as newAnswers.
					for (int j = 0; j < question.getNewAnswers().size(); j++)
					{
						if (!(checkFillAnswer(question.getNewAnswers().get(j).trim(), question.getNewSelections().get(j).trim())))
						{
							check = false;
							break;
						}
					}
					if (check)
					{
						trueNum++ ;
					}
				}
				else if (question.getType() == 4)
				{
					if (question.getNewAnswers().equals(question.getNewSelections()))
					{
						trueNum++;
					}
				}
				else if (question.getType() == 5)
				{
					// Any non-empty answer counts as correct
					if (question.getNewSelections() != null && question.getNewSelections().size() > 0 && question.getNewSelections().get(0).toString().trim().length() > 0)
					{
						trueNum++ ;
					}
				}
			}
			else
			{
				// A type 5 question can still score here when it has selections but no answers
				// list.
				if (question.getType() == 5)
				{
					if (question.getNewSelections() != null && question.getNewSelections().size() > 0 && question.getNewSelections().get(0).toString().trim().length() > 0)
					{
						trueNum++ ;
					}
				}
			}
		}

		float score = 0.0f;

		// An empty question list only reaches this branch, so the division below never becomes
		// 0/0. For example, 2 correct out of 3 gives 66.67, which is saved and shown as 66 after
		// the int casts.
		if (trueNum == 0)
		{
			score = 0;
		}
		else
		{
			score = ((float) trueNum / (float) practiceQuestions.size()) * 100;
		}
		
		mLessonSection.setmScore(score);


		mRecordManager = new StudyRecordManager(getBaseContext());
		// The course id string is parsed as an integer. The record is then updated in place with
		// the truncated score and the answer JSON. A DbException is only logged, so the score is
		// still shown.
		mStudyRecord = StudyRecordDao.getInstance(getBaseContext()).getStudyRecord(Integer.valueOf(mStoreCourse.getId()), mLessonPosition, mSectionPostion, mPagePostion);
		mStudyRecord.setScore((int) score);
		mStudyRecord.setAnswerRecord(jsonArray.toString());
		try
		{
			mRecordManager.record(mStudyRecord, null);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}

		scoreTextView.setText(String.format(getResources().getString(R.string.course_learn_page_practice_score), (int) score));

		CourseLearnPageLEIPracticeItemContentView practiceView = new CourseLearnPageLEIPracticeItemContentView(this);
		LinearLayout.LayoutParams practiceViewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		practiceView.setLayoutParams(practiceViewParam);

		mLearnTestAnswerScrollView.addView(practiceView);

		// Both submit callbacks do nothing here, and only audio taps are handled.
		practiceView.setCourseLearnPageLEIPracticeItemContentViewCallback(new CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback()
		{

			@Override
			public void onSubmit(ArrayList<Question> recordQuestions)
			{

			}

			@Override
			public void onCourseLearnPageLEIPracticeSubmitClicked(CourseLearnPageLEIPracticeItemContentView practiceView)
			{

			}

			@Override
			public void onCourseLearnPageLEIPracticeAudioClicked(CourseLearnPageLEIPracticeItemContentView practiceView, View audioView)
			{
				// Tapping another option's icon while audio plays switches clips, and tapping the
				// same icon stops it. Between prepareAsync and start, isAudioPlaying is false, so
				// a tap then calls startAudioPlaying, which does nothing while a player exists.
				if (isAudioPlaying())
				{
					if (mAudioPlayingView != audioView.getTag(R.id.lei_practice_audio_tag_imageview))
					{
						stopAudioPlaying();
						startAudioPlaying(audioView);
					}
					else
					{
						stopAudioPlaying();
					}
				}
				else
				{
					startAudioPlaying(audioView);
				}
			}
		});
		practiceView.setLessonLEIPracticeItem(mLessonLEIPracticeItem, true);
	}

	@Override
	protected void findView()
	{

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Only a player that is actually playing is stopped. A player still preparing is not
		// stopped here.
		if (isAudioPlaying())
		{
			stopAudioPlaying();
		}
	}

	/**
	 * The tapped view must carry three tags: the question index, the option index and the icon
	 * ImageView. The audio file path is the question's audios entry at the option index. Nothing
	 * happens if a player already exists.
	 */
	private void startAudioPlaying(View view)
	{
		if (mAudioPlayer == null)
		{
			int questionIndex = (Integer) view.getTag(R.id.lei_practice_audio_tag_question);
			int optionIndex = (Integer) view.getTag(R.id.lei_practice_audio_tag_option);
			mAudioPlayingView = (ImageView) view.getTag(R.id.lei_practice_audio_tag_imageview);

			mAudioPlayer = new MediaPlayer();

			FileInputStream fis = null;
			try
			{
				ArrayList<LessonLEIPracticeQuestion> lessonLEIPracticeQuestions = mLessonLEIPracticeItem.getQuestions();
				LessonLEIPracticeQuestion lessonLEIPracticeQuestion = lessonLEIPracticeQuestions.get(questionIndex);
				ArrayList<String> lessonLEIPracticeAudios = lessonLEIPracticeQuestion.getAudios();
				String audio = lessonLEIPracticeAudios.get(optionIndex);
				fis = new FileInputStream(audio);
				// Any failure closes the stream and leaves mAudioPlayer null, so no playback
				// starts. On success the player holds its own copy of the descriptor, and the
				// stream is closed too.
				mAudioPlayer.setDataSource(fis.getFD());
				fis.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e2)
					{
						e2.printStackTrace();
					}
				}
				mAudioPlayer = null;
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				e.printStackTrace();
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e2)
					{
						e2.printStackTrace();
					}
				}
				mAudioPlayer = null;
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				e.printStackTrace();
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e2)
					{
						e2.printStackTrace();
					}
				}
				mAudioPlayer = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				e.printStackTrace();
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e2)
					{
						e2.printStackTrace();
					}
				}
				mAudioPlayer = null;
			}

			if (mAudioPlayer != null)
			{
				mAudioPlayer.prepareAsync();
				mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{

					@Override
					public void onPrepared(MediaPlayer mediaPlayer)
					{
						// The start is skipped if the activity is finishing by the time
						// preparation ends. The icon changes to the stop drawable only when
						// playback really starts.
						if (!isFinishing())
						{
							mAudioPlayer.start();
							mAudioPlayingView.setImageResource(R.drawable.course_lei_practice_audio_stop);
						}
					}
				});
				mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{

					@Override
					public void onCompletion(MediaPlayer mediaPlayer)
					{
						stopAudioPlaying();
					}
				});
			}
		}
	}

	/**
	 * Releases the player and clears it, so the next startAudioPlaying builds a fresh one. It also
	 * resets the current icon to the play drawable and forgets it.
	 */
	private void stopAudioPlaying()
	{
		if (mAudioPlayer != null)
		{
			if (mAudioPlayer.isPlaying())
			{
				mAudioPlayer.stop();
			}
			mAudioPlayer.release();
			mAudioPlayer = null;
		}
		mAudioPlayingView.setImageResource(R.drawable.course_lei_practice_audio_play);
		mAudioPlayingView = null;
	}

	private boolean isAudioPlaying()
	{
		// A missing player counts as not playing.
		return mAudioPlayer != null ? mAudioPlayer.isPlaying() : false;
	}

	/**
	 * Splits the accepted answer on a literal "|" (escaped because split takes a regex). It trims
	 * each part and compares it with myAnswer, ignoring case. For example, "Tea | cha" against
	 * "TEA" gives true. A null answer gives false, and myAnswer must be non-null.
	 */
	private boolean checkFillAnswer(String answer, String myAnswer)
	{
		if (answer != null)
		{
			String[] answers = answer.split("\\|");
			for (int i = 0; i < answers.length; i++ )
			{
				String _answer = answers[i].trim();
				if (_answer.equalsIgnoreCase(myAnswer.trim()))
				{
					return true;
				}

			}
		}
		return false;
	}
}

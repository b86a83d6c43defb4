/*
 * Builds and grades the practice block of a lesson page as a vertical stack of generated views.
 * setLessonLEIPracticeItem chooses between two layouts. When the item carries task questions, it
 * renders each one as a sub-question inside one container: option rows, true/false rows, a text
 * box or a letter-matching strip, plus a submit button wired to showAnswer. Otherwise it builds a
 * numbered title and, for each legacy question whose type it recognizes, an IAnswerView, with a
 * submit button that commits those views. showAnswer reads answers back from the view tree by
 * child position, so it needs bigQuestionLayout from the task branch. Saved answers in
 * mAnsweredQuestionRecord, set before loading, preselect controls and can trigger grading at once.
 */
package com.syrarel.umooctea.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.common.view.HtmlHelper;
import com.syrarel.common.view.TestTextView;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.CourseLearnActivity;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.entity.QuestionItem;
import com.syrarel.umooctea.model.view.LessonLEIPracticeItem;
import com.syrarel.umooctea.model.view.LessonLEIPracticeQuestion;
import com.syrarel.umooctea.record.model.Question;
import com.syrarel.umooctea.record.table.StudyRecord;
import com.syrarel.umooctea.util.EscapeUtil;
import com.syrarel.umooctea.util.JsonUtil;
import com.syrarel.umooctea.util.MetrisUtil;
import com.syrarel.umooctea.util.StringUtil;
import com.syrarel.umooctea.util.StyleUtil;
import com.syrarel.umooctea.view.question.Answer;
import com.syrarel.umooctea.view.question.Fill;
import com.syrarel.umooctea.view.question.IAnswerView;
import com.syrarel.umooctea.view.question.Judge;
import com.syrarel.umooctea.view.question.MultiSelect;
import com.syrarel.umooctea.view.question.SingleSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseLearnPageLEIPracticeItemContentView extends LinearLayout
{
	/**
	 * Letter labels indexed by option position: position 0 is A and 25 is Z. Rendering, prefill
	 * and showAnswer all convert between positions and letters through this array, so the three
	 * must stay in step.
	 */
	public static final String[] optionNumberCharacters = { "A", "B", "C", "D",
			"E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
			"R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	/**
	 * Item last passed to setLessonLEIPracticeItem; showAnswer, the redo listener and
	 * OnOptionClickListener read its questions from here.
	 */
	private LessonLEIPracticeItem mLessonLEIPracticeItem;
	/**
	 * Used to create every child view; on loads without checkAnswer it is also cast to
	 * CourseLearnActivity to fetch the study record, so that path needs the view to live in that
	 * activity.
	 */
	private Context mContext;
	/**
	 * Per-question lists of option views, recreated or cleared on each load; OnOptionClickListener
	 * looks up a question's list by question index and an option view by 1-based selection minus
	 * one.
	 */
	private ArrayList<ArrayList<View>> mCourseLearnPageLEIPracticeOptionItemViews;
	/**
	 * Receiver of both submit paths: onSubmit for graded task questions and
	 * onCourseLearnPageLEIPracticeSubmitClicked for legacy ones. It may be null; both places that
	 * invoke it check first.
	 */
	private CourseLearnPageLEIPracticeItemContentViewCallback mCourseLearnPageLEIPracticeItemContentViewCallback;
	/**
	 * Taken from the parent CourseLearnPageLEIPracticeItemView on loads without checkAnswer; redo
	 * loads leave the previous value in place.
	 */
	private StoreCourse mStoreCourse;
	/**
	 * Saved answers keyed by question id. When present, task sub-questions are preselected from
	 * it, and a non-empty map on a normal load grades the item straight away.
	 */
	private HashMap<Integer, Question> mAnsweredQuestionRecord;

	/**
	 * Container of the task sub-questions, one vertical child per question in list order.
	 * showAnswer walks it and treats child j as question j, so nothing else may be added to it.
	 */
	private LinearLayout bigQuestionLayout;

	/**
	 * Both constructors stack children vertically and keep the context for creating child views
	 * later.
	 */
	public CourseLearnPageLEIPracticeItemContentView(Context context)
	{
		super(context);
		this.setOrientation(VERTICAL);
		mContext = context;
	}

	public CourseLearnPageLEIPracticeItemContentView(Context context,
			AttributeSet attrs)
	{
		super(context, attrs);
		this.setOrientation(VERTICAL);
		mContext = context;
	}

	/**
	 * Set this before loading, because setLessonLEIPracticeItem hands the current value to each
	 * legacy IAnswerView as it builds them.
	 */
	public void setCourseLearnPageLEIPracticeItemContentViewCallback(
			CourseLearnPageLEIPracticeItemContentViewCallback callback)
	{
		mCourseLearnPageLEIPracticeItemContentViewCallback = callback;
	}

	public HashMap<Integer, Question> getAnsweredQuestionRecord()
	{
		return mAnsweredQuestionRecord;
	}

	/**
	 * Set before setLessonLEIPracticeItem; the map is read while the views are built and when
	 * deciding whether to grade immediately.
	 */
	public void setAnsweredQuestionRecord(
			HashMap<Integer, Question> mAnsweredQuestionRecord)
	{
		this.mAnsweredQuestionRecord = mAnsweredQuestionRecord;
	}

	public LessonLEIPracticeItem getLessonLEIPracticeItem()
	{
		return mLessonLEIPracticeItem;
	}

	/**
	 * Builds the whole block for an item and appends it to any views already present, so a reload
	 * must clear the view first, as the redo listener does with removeAllViews. checkAnswer true
	 * skips the study record and parent lookups, shows legacy answers in review mode and
	 * suppresses automatic grading; storeCourse, when given, supplies its first element to each
	 * legacy answer view.
	 */
	public void setLessonLEIPracticeItem(
			LessonLEIPracticeItem lessonLEIPracticeItem, boolean checkAnswer,
			StoreCourse... storeCourse)
	{
		StudyRecord studyRecord = null;
		// Only normal loads read the study record and store course. The parent cast requires this
		// view to be attached to a CourseLearnPageLEIPracticeItemView already.
		if (!checkAnswer)
		{
			studyRecord = ((CourseLearnActivity) mContext).studyRecord();
			mStoreCourse = ((CourseLearnPageLEIPracticeItemView) this
					.getParent()).getmStoreCourse();
		}

		mLessonLEIPracticeItem = lessonLEIPracticeItem;
		// The list is reused across reloads and cleared, so it never keeps entries from an earlier
		// item.
		if (mCourseLearnPageLEIPracticeOptionItemViews == null)
		{
			mCourseLearnPageLEIPracticeOptionItemViews = new ArrayList<ArrayList<View>>();
		} else
		{
			mCourseLearnPageLEIPracticeOptionItemViews.clear();
		}

		ArrayList<LessonLEIPracticeQuestion> lessonLEIPracticeQuestions = lessonLEIPracticeItem
				.getQuestions();

		// Top gap of one page margin before the questions.
		TextView spacingTextView = new TextView(mContext);
		LinearLayout.LayoutParams spacingTextViewParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				StyleUtil.getLearnPageMargin());
		spacingTextView.setLayoutParams(spacingTextViewParam);
		this.addView(spacingTextView);

		// 无论什么形式的练习题，都包装成一道大题，里面的小题按照大题的方式去显示

		if (lessonLEIPracticeItem.getTskQuestions() != null
				&& lessonLEIPracticeItem.getTskQuestions().size() > 0)
		{
			// Task-question format: every entry becomes a sub-question of one big question.
			ArrayList<com.syrarel.umooctea.entity.Question> questions = lessonLEIPracticeItem
					.getTskQuestions();

			// Runs once, so exactly one bigQuestionLayout is built and i is 0 throughout the body,
			// including inside the listeners created below.
			for (int i = 0; i < 1; i++)
			{
				bigQuestionLayout = new LinearLayout(mContext);
				bigQuestionLayout.setOrientation(this.VERTICAL);
				this.addView(bigQuestionLayout);

				// One params object is shared by every title view, so the margins set on it below
				// apply to all titles alike.
				LinearLayout.LayoutParams questionTextViewlayoutParam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

				if (questions != null && questions.size() > 0)
				{
					for (int j = 0; j < questions.size(); j++)
					{
						// Each sub-question gets its own vertical layout: the title first, then
						// type-specific controls, and later the result rows that showAnswer
						// appends.
						LinearLayout subQuestionLayout = new LinearLayout(
								mContext);
						subQuestionLayout.setOrientation(this.VERTICAL);
						subQuestionLayout
								.setLayoutParams(new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT));
						bigQuestionLayout.addView(subQuestionLayout);

						com.syrarel.umooctea.entity.Question subQuestion = questions
								.get(j);
						// Prefill source: the stored answer for this question id, unescaped to
						// undo the EscapeUtil.escape that showAnswer applies when recording. A
						// missing record or null answer becomes an empty string, so the checks
						// below never see null.
						boolean _containAnsweredQuestion = mAnsweredQuestionRecord != null
								&& mAnsweredQuestionRecord
										.containsKey(subQuestion
												.getQuestionID()) ? true
								: false;
						String _myAnswer = _containAnsweredQuestion ? mAnsweredQuestionRecord
								.get(subQuestion.getQuestionID()).getAnswer()
								: null;
						if (_myAnswer == null)
							_myAnswer = "";
						_myAnswer = EscapeUtil.unescape(_myAnswer);

						TextView subQuestionTitleTextView = new TextView(
								mContext);
						subQuestionTitleTextView
								.setLineSpacing(
										StyleUtil.getLearnPageLineSpacing(),
										1.f);
						subQuestionTitleTextView.setGravity(Gravity.LEFT
								| Gravity.CENTER_VERTICAL);
						// The 15 dip top margin separates consecutive sub-question titles.
						questionTextViewlayoutParam.setMargins(
								MetrisUtil.dip2Pixel(mContext, -1),
								MetrisUtil.dip2Pixel(mContext, 15),
								MetrisUtil.dip2Pixel(mContext, -1), 0);
						subQuestionTitleTextView
								.setLayoutParams(questionTextViewlayoutParam);
						subQuestionTitleTextView
								.setTextColor(StyleUtil.getLearnPageTextColor());
						subQuestionTitleTextView
								.setTextSize(TypedValue.COMPLEX_UNIT_SP,
										StyleUtil.getLearnPageTextSize());
						subQuestionTitleTextView
								.setBackgroundResource(R.drawable.question_title_xuxian_bg);
						subQuestionTitleTextView.setPadding(
								StyleUtil.getLearnPageMargin(),
								StyleUtil.getLearnPageMargin(),
								StyleUtil.getLearnPageMargin(),
								StyleUtil.getLearnPageMargin());
						// Question content is HTML and is rendered through HtmlHelper.
						subQuestionTitleTextView.setText(HtmlHelper
								.fromHtml(subQuestion.getContent()));

						
						subQuestionLayout.addView(subQuestionTitleTextView);

						// 题型：1 单选，2 多选，3 填空，4 判断，5 问答，12 连线
						if (subQuestion.getType() == 2
								|| subQuestion.getType() == 1)
						{
							// Choice questions, type 1 single and type 2 multiple, get one
							// clickable row per item. The row's tag is its position, and its child
							// index in subQuestionLayout is position + 1 because the title is
							// child 0; showAnswer relies on that offset.
							List<QuestionItem> items = subQuestion.getItems();
							if (items != null && items.size() > 0)
							{
								for (int k = 0; k < items.size(); k++)
								{
									LinearLayout listLayout = new LinearLayout(
											mContext);
									listLayout.setOrientation(LinearLayout.HORIZONTAL);
									listLayout
											.setLayoutParams(new LinearLayout.LayoutParams(
													LayoutParams.MATCH_PARENT,
													LayoutParams.MATCH_PARENT));
									listLayout
											.setBackgroundResource(R.drawable.question_item_bg_selector);
									listLayout.setTag(k);
									listLayout.setClickable(true);
									listLayout.setSelected(false);
									subQuestionLayout.addView(listLayout);

									TextView listTextView = new TextView(
											mContext);
									listTextView.setLineSpacing(
											StyleUtil.getLearnPageLineSpacing(),
											1.f);
									// The label reads letter, two spaces, item text; the + ""
									// turns a null item text into the text null instead of
									// throwing.
									listTextView
											.setText(HtmlHelper
													.fromHtml(String
															.format("%s.  %s",
																	optionNumberCharacters[k],
																	(items
																			.get(k)
																			.getItemText() + ""))));
									listTextView
											.setTextColor(StyleUtil
													.getLearnPageTextColor());
									listTextView
											.setTextSize(
													TypedValue.COMPLEX_UNIT_SP,
													StyleUtil.getLearnPageTextSize());
									listTextView.setGravity(Gravity.LEFT
											| Gravity.CENTER_VERTICAL);

									LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);
									listTextViewLayoutParam.setMargins(0, MetrisUtil.dip2Pixel(mContext, 2),
											0, 0);
									// Weight 1 lets the text take the row's free width, leaving
									// room for the result icon that showAnswer appends to the row.
									listTextViewLayoutParam.weight = 1;
									listTextView
											.setLayoutParams(listTextViewLayoutParam);
									listTextView.setPadding(
											StyleUtil.getLearnPageMargin(),
											StyleUtil.getLearnPageSpacing(),
											StyleUtil.getLearnPageSpacing(),
											StyleUtil.getLearnPageSpacing());

									// Each tap toggles the row. For type 1 every other
									// LinearLayout sibling is then cleared; the title is a
									// TextView and is skipped by the type check. Example: with A
									// selected in a type 1 question, tapping C leaves only C
									// selected; in a type 2 question with A and C selected,
									// tapping A leaves only C.
									listLayout
											.setOnClickListener(new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
													LinearLayout parent = (LinearLayout) v
															.getParent();
													v.setSelected(!v
															.isSelected());

													// 单选题只保留一个选中项
													if (subQuestion.getType() == 1)
													{
														for (int l = 0; l < parent
																.getChildCount(); l++)
														{
															if (parent
																	.getChildAt(l) instanceof LinearLayout
																	&& parent
																			.getChildAt(l) != v)
															{
																parent
																		.getChildAt(l)
																		.setSelected(false);
															}
														}
													}
												}
											});

									// Prefill: a row is selected when its letter occurs anywhere
									// in the upper-cased stored answer, so a stored A|C selects
									// rows A and C. The match is by character, not by
									// separator-delimited token.
									if (_containAnsweredQuestion
											&& _myAnswer
													.toUpperCase()
													.indexOf(
															optionNumberCharacters[k]) != -1)
									{
										listLayout.setSelected(true);
									}

									listLayout.addView(listTextView);
								}
							}
						} else if (subQuestion.getType() == 4)
						{
							// True/false questions, type 4: two fixed rows, position 0 labelled 正确
							// and position 1 labelled 错误, laid out like choice rows so showAnswer
							// can apply the same child offset.
							for (int k = 0; k < 2; k++)
							{
								LinearLayout listLayout = new LinearLayout(
										mContext);
								listLayout.setOrientation(LinearLayout.HORIZONTAL);
								listLayout
										.setLayoutParams(new LinearLayout.LayoutParams(
												LayoutParams.MATCH_PARENT,
												LayoutParams.MATCH_PARENT));
								listLayout
										.setBackgroundResource(R.drawable.question_item_bg_selector);
								listLayout.setTag(k);
								listLayout.setClickable(true);
								listLayout.setSelected(false);
								subQuestionLayout.addView(listLayout);

								TextView listTextView = new TextView(mContext);
								listTextView.setLineSpacing(
										StyleUtil.getLearnPageLineSpacing(),
										1.f);
								listTextView
										.setText(HtmlHelper.fromHtml(String
												.format("%s.  %s",
														optionNumberCharacters[k],
														k == 0 ? "正确" : "错误")));
								listTextView
										.setTextColor(StyleUtil
												.getLearnPageTextColor());
								listTextView
										.setTextSize(
												TypedValue.COMPLEX_UNIT_SP,
												StyleUtil.getLearnPageTextSize());
								listTextView.setGravity(Gravity.LEFT
										| Gravity.CENTER_VERTICAL);

								LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								listTextViewLayoutParam.setMargins(0, MetrisUtil.dip2Pixel(mContext, 2),
										0, 0);
								listTextViewLayoutParam.weight = 1;
								listTextView
										.setLayoutParams(listTextViewLayoutParam);
								listTextView.setPadding(
										StyleUtil.getLearnPageMargin(),
										StyleUtil.getLearnPageSpacing(),
										StyleUtil.getLearnPageSpacing(),
										StyleUtil.getLearnPageSpacing());

								// Judge rows always act as single choice: tapping one toggles it
								// and clears the other.
								listLayout
										.setOnClickListener(new View.OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												LinearLayout parent = (LinearLayout) v
														.getParent();
												v.setSelected(!v.isSelected());

												for (int l = 0; l < parent
														.getChildCount(); l++)
												{
													if (parent.getChildAt(l) instanceof LinearLayout
															&& parent
																	.getChildAt(l) != v)
													{
														parent
																.getChildAt(l)
																.setSelected(false);
													}
												}
											}
										});

								// A stored answer of true selects row 0 and false selects row 1;
								// any other text selects neither.
								if (_containAnsweredQuestion
										&& _myAnswer
												.equals(k == 0 ? "true" : "false"))
								{
									listLayout.setSelected(true);
								}

								listLayout.addView(listTextView);
							}
						} else if (subQuestion.getType() == 3
								|| subQuestion.getType() == 5)
						{
							// Fill-in (3) and essay (5) questions get a single EditText, which
							// becomes child 1 right after the title, where showAnswer reads it.
							EditText answerEditText = new EditText(mContext);
							LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							listTextViewLayoutParam.setMargins(
									StyleUtil.getLearnPageMargin(), MetrisUtil.dip2Pixel(mContext, 10),
									StyleUtil.getLearnPageMargin(), 0);
							answerEditText.setLayoutParams(listTextViewLayoutParam);
							answerEditText
									.setMinHeight(MetrisUtil.dip2Pixel(mContext, 80));
							answerEditText.setHint("在此输入答案...");
							answerEditText.setHintTextColor(Color.rgb(145, 145,
									145));

							// Only a stored record fills the box; without one the hint shows.
							if (_containAnsweredQuestion)
								answerEditText.setText(_myAnswer);

							subQuestionLayout.addView(answerEditText);
						} else if (subQuestion.getType() == 12)
						{
							// Matching questions, type 12: the item rows are plain text, followed
							// by a strip of answer slots and a strip of letter tiles. The user
							// fills slots left to right by tapping tiles.
							List<QuestionItem> items = subQuestion.getItems();
							if (items != null && items.size() > 0)
							{
								for (int k = 0; k < items.size(); k++)
								{
									LinearLayout listLayout = new LinearLayout(
											mContext);
									listLayout.setOrientation(LinearLayout.HORIZONTAL);
									listLayout
											.setLayoutParams(new LinearLayout.LayoutParams(
													LayoutParams.MATCH_PARENT,
													LayoutParams.MATCH_PARENT));
									// These item rows get no click handling; only the slot and
									// tile views below take input.
									subQuestionLayout.addView(listLayout);

									TextView listTextView = new TextView(
											mContext);
									listTextView.setLineSpacing(
											StyleUtil.getLearnPageLineSpacing(),
											1.f);
									listTextView
											.setText(HtmlHelper
													.fromHtml(String
															.format("%s.  %s",
																	optionNumberCharacters[k],
																	(items
																			.get(k)
																			.getItemText() + ""))));
									listTextView
											.setTextColor(StyleUtil
													.getLearnPageTextColor());
									listTextView
											.setTextSize(
													TypedValue.COMPLEX_UNIT_SP,
													StyleUtil.getLearnPageTextSize());
									listTextView.setGravity(Gravity.LEFT
											| Gravity.CENTER_VERTICAL);

									LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);
									listTextViewLayoutParam.setMargins(0, MetrisUtil.dip2Pixel(mContext, 2),
											0, 0);
									listTextViewLayoutParam.weight = 1;
									listTextView
											.setLayoutParams(listTextViewLayoutParam);
									listTextView.setPadding(
											StyleUtil.getLearnPageMargin(),
											StyleUtil.getLearnPageSpacing(),
											StyleUtil.getLearnPageSpacing(),
											StyleUtil.getLearnPageSpacing());
									listTextView.setTag(k);
									listLayout.addView(listTextView);
								}

								/**
								 * 连连看代码
								 */
								// 每个选择项的大小50dp
								LinearLayout.LayoutParams choiceItemParam = new LinearLayout.LayoutParams(
										MetrisUtil.dip2Pixel(mContext, 50),
										LinearLayout.LayoutParams.MATCH_PARENT);
								// 添加一个layout，专门放那些选择项
								LinearLayout.LayoutParams waitSelectAnswerLayoutParam = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										MetrisUtil.dip2Pixel(mContext, 50));
								// Both strips are 50 dip high and centred, and every tile and slot
								// is 50 dip wide through choiceItemParam.
								waitSelectAnswerLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
								waitSelectAnswerLayoutParam.topMargin = MetrisUtil.dip2Pixel(mContext, 10);
								waitSelectAnswerLayoutParam.bottomMargin = MetrisUtil.dip2Pixel(mContext, 10);
								final LinearLayout waitSelectAnswerLayout = new LinearLayout(
										mContext);
								waitSelectAnswerLayout.setLayoutParams(waitSelectAnswerLayoutParam);
								waitSelectAnswerLayout
										.setOrientation(LinearLayout.HORIZONTAL);

								// 再添加一个layout，专门放那些选中等待做答的选项
								LinearLayout waitAnswerLayout = new LinearLayout(
										mContext);
								LinearLayout.LayoutParams waitAnswerLayoutParam = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										MetrisUtil.dip2Pixel(mContext, 50));
								waitAnswerLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
								waitAnswerLayout.setLayoutParams(waitAnswerLayoutParam);
								waitAnswerLayout
										.setOrientation(LinearLayout.HORIZONTAL);
								// Slots go at even indices of waitAnswerLayout, with a dash
								// separator between them. Tiles go at even indices of
								// waitSelectAnswerLayout, with 5dp gaps. Slot j is child j * 2,
								// and the tile for letter n is child n * 2.
								subQuestionLayout.addView(waitAnswerLayout);
								// Order matters: waitAnswerLayout is added before
								// waitSelectAnswerLayout and both are the last children, so when
								// showAnswer first runs the slot strip is the second-to-last
								// child.
								subQuestionLayout.addView(waitSelectAnswerLayout);
								// Each pass adds tile n with a spacer after it and slot n with a
								// dash after it, except after the last one. For three items the
								// tiles sit at children 0, 2 and 4 of their strip and the slots at
								// 0, 2 and 4 of theirs.
								for (int letterIndex = 0; letterIndex < items.size(); letterIndex++)
								{
									// 这里添加一个待选答案
									TestTextView tileView = new TestTextView(mContext);
									tileView.setLayoutParams(choiceItemParam);
									tileView.setBackgroundResource(R.drawable.juxing_seleted);
									tileView.setTextColor(getResources().getColor(R.color.white_bg)); 
									tileView.setText(optionNumberCharacters[letterIndex]);
									tileView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
											StyleUtil.getLearnPageTextSize());
									tileView.setGravity(Gravity.CENTER);
									tileView.setTag(letterIndex);
									waitSelectAnswerLayout.addView(tileView);

									// Tile tap: ignored when the tile already has the grey
									// background, which marks it as placed. Otherwise the first
									// slot with empty text receives the tile's letter and position
									// tag, the tile turns grey, and the next empty slot gets the
									// dashed outline as a hint. With all slots full nothing
									// changes and the tile stays available.
									tileView.setOnClickListener(new OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											// 如果这个已经被选中了，就不可被再次点击
											if (((TestTextView) v)
													.getBackgroundID() == R.color.question_choose_item_bg_color)
											{
												return;
											}

											// 找出等待做答阵列上第一个为空的位置
											TextView emptySlotView = null;
											// Only even child indices are scanned, skipping the
											// dash separators between slots.
											for (int j = 0; j < items.size(); j++)
											{
												if (((TextView) waitAnswerLayout
														.getChildAt(j * 2))
														.getText().toString()
														.equals(""))
												{
													emptySlotView = (TextView) waitAnswerLayout
															.getChildAt(j * 2);
													break;
												}
											}
											if (emptySlotView != null)
											{
												// 把选中的这个放到这个位置上
												emptySlotView.setTag(v.getTag());
												emptySlotView.setText(((TextView) v)
														.getText());
												emptySlotView.setBackgroundResource(R.drawable.juxing_seleted);
												emptySlotView.setTextColor(getResources().getColor(R.color.white_bg));
												((TextView) v)
														.setBackgroundResource(R.color.question_choose_item_bg_color);

												// 再找出空余的紧接着的位置，将他的背景色竖线换一下（给新手做个提示）
												for (int j = 0; j < items.size(); j++)
												{
													if (((TextView) waitAnswerLayout
															.getChildAt(j * 2))
															.getText()
															.toString()
															.equals(""))
													{
														((TextView) waitAnswerLayout
																.getChildAt(j * 2))
																.setBackgroundResource(R.drawable.juxing_xuxian_normal);
														break;
													}
												}
											}
										}
									});

									// The 5 dip spacer between tiles is why tiles sit at even
									// child indices.
									if (letterIndex != items.size() - 1)
									{
										View view = new View(mContext);
										view.setLayoutParams(new LinearLayout.LayoutParams(
												MetrisUtil.dip2Pixel(mContext, 5),
												LinearLayout.LayoutParams.MATCH_PARENT));
										waitSelectAnswerLayout.addView(view);
									}

									// 这里添加一个等待做答的待选框
									TextView slotView = new TextView(mContext);
									slotView.setLayoutParams(choiceItemParam);
									slotView.setGravity(Gravity.CENTER);
									// i is the outer loop index and is 0 here, so every slot
									// starts with the dashed outline.
									if (i == 0)
										slotView.setBackgroundResource(R.drawable.juxing_xuxian_normal);
									else
										slotView.setBackgroundResource(R.drawable.juxing_normal);
									slotView.setTextColor(getResources().getColor(
											R.color.black));
									waitAnswerLayout.addView(slotView);

									// Slot tap: returns the slot's letter to the tile strip. The
									// letter maps to the tile at child index position times two, A
									// to 0 through G to 12; an empty slot or a letter after G
									// leaves tempIndex at -1 and the tap does nothing. Then every
									// slot is redrawn: the first empty one dashed, other empty
									// ones plain, filled ones selected. Example: with slots B, A,
									// empty, tapping slot 0 restores tile B at child 2; slot 0
									// becomes dashed, slot 1 selected, slot 2 plain.
									slotView.setOnClickListener(new OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											String value = ((TextView) v)
													.getText().toString();
											int tempIndex = -1;
											if (value.equalsIgnoreCase("A"))
												tempIndex = 0;
											else if (value.equalsIgnoreCase("B"))
												tempIndex = 2;
											else if (value.equalsIgnoreCase("C"))
												tempIndex = 4;
											else if (value.equalsIgnoreCase("D"))
												tempIndex = 6;
											else if (value.equalsIgnoreCase("E"))
												tempIndex = 8;
											else if (value.equalsIgnoreCase("F"))
												tempIndex = 10;
											else if (value.equalsIgnoreCase("G"))
												tempIndex = 12;

											if (tempIndex != -1)
											{
												waitSelectAnswerLayout
														.getChildAt(tempIndex)
														.setBackgroundResource(
																R.drawable.juxing_seleted);
												((TextView) waitSelectAnswerLayout
														.getChildAt(tempIndex))
														.setTextColor(getResources().getColor(R.color.white_bg));
												((TextView) v).setText("");
												// A null tag makes showAnswer skip this slot.
												v.setTag(null);
												((TextView) v)
														.setBackgroundResource(R.drawable.juxing_normal);

												boolean emptySlotMarked = false;
												for (int j = 0; j < items.size(); j++)
												{
													if (!emptySlotMarked
															&& ((TextView) waitAnswerLayout
																	.getChildAt(j * 2))
																	.getText()
																	.toString()
																	.equals(""))
													{
														((TextView) waitAnswerLayout
																.getChildAt(j * 2))
																.setBackgroundResource(R.drawable.juxing_xuxian_normal);
														emptySlotMarked = true;
													} else
													{
														TextView slot = ((TextView) waitAnswerLayout
																.getChildAt(j * 2));
														if (slot.getText()
																.toString()
																.equals(""))
															slot.setBackgroundResource(R.drawable.juxing_normal);
														else{
															slot.setBackgroundResource(R.drawable.juxing_seleted);
															slot.setTextColor(getResources().getColor(R.color.white_bg));
														}
													}
												}
											}
										}
									});
									
									//判断是否展示答案：用过的待选答案变灰，第letterIndex个框放回答案里的第letterIndex个字母
									if (_containAnsweredQuestion
											&& _myAnswer.indexOf(optionNumberCharacters[letterIndex]) != -1)
									{
										tileView.setBackgroundResource(R.color.question_choose_item_bg_color);
									}
									// Stored matching answers are letters joined by ;, the form
									// showAnswer writes. For B;A, slot 0 gets B with tag 1 and
									// slot 1 gets A with tag 0, the same position tags a tile tap
									// sets. Entries longer than one character, and slots beyond
									// the stored count, stay empty.
									String[] myLetters = _myAnswer.split(";");
									if (_containAnsweredQuestion && letterIndex < myLetters.length
											&& myLetters[letterIndex].length() == 1)
									{
										slotView.setTag(myLetters[letterIndex].charAt(0) - 'A');
										slotView.setText(myLetters[letterIndex]);
										slotView.setBackgroundResource(R.drawable.juxing_seleted);
										slotView.setTextColor(getResources().getColor(R.color.white_bg));
									}

									if (letterIndex != items.size() - 1)
									{
										// The dash separator between slots is why showAnswer steps
										// through the slot strip by two.
										TextView dashView = new TextView(mContext);
										dashView.setLayoutParams(new LinearLayout.LayoutParams(
												MetrisUtil.dip2Pixel(mContext, 5),
												LinearLayout.LayoutParams.MATCH_PARENT));
										dashView.setText("—");  
										dashView.setGravity(Gravity.CENTER);
										dashView.setTextColor(getResources().getColor(
												R.color.question_practice_blue_color));
										dashView.setGravity(Gravity.CENTER);
										waitAnswerLayout.addView(dashView);
									}
								}
							}
						}
					}
				}
			}

			// Below the task questions: a gap, the submit button wired to showAnswer, and another
			// gap.
			TextView spacingTextView1 = new TextView(mContext);
			LinearLayout.LayoutParams spacingTextViewParam1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					StyleUtil.getLearnPageSpacing() * 2);
			spacingTextView1.setLayoutParams(spacingTextViewParam1);
			this.addView(spacingTextView1);

			Button submitButton = new Button(mContext);
			LinearLayout.LayoutParams submitButtonLayoutParam = new LinearLayout.LayoutParams(
					MetrisUtil.dip2Pixel(mContext, 200),
					MetrisUtil.dip2Pixel(mContext, 35));
			submitButtonLayoutParam.gravity = Gravity.CENTER;
			submitButton.setLayoutParams(submitButtonLayoutParam);
			submitButton.setBackgroundResource(R.drawable.default_button_selector);
			submitButton.setText(R.string.course_learn_page_option_submit);
			submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			submitButton.setTextColor(Color.WHITE);
			submitButton.setPadding(0, 0, 0, 0);
			// The first tap grades; showAnswer then replaces this listener with the redo handler.
			submitButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					showAnswer(view);
				}
			});
			this.addView(submitButton);

			TextView spacingTextView2 = new TextView(mContext);
			LinearLayout.LayoutParams spacingTextViewParam2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					StyleUtil.getLearnPageSpacing() * 2);
			spacingTextView2.setLayoutParams(spacingTextViewParam2);
			this.addView(spacingTextView2);

			// A normal load with saved answers grades immediately, which also fires onSubmit with
			// the rebuilt records. Redo passes checkAnswer true, so the rebuilt questions stay
			// open for answering.
			if (mAnsweredQuestionRecord != null
					&& mAnsweredQuestionRecord.size() > 0 && !checkAnswer)
				showAnswer(submitButton);
		}
		// 以下代码处理以前的课程中练习题的格式
		else
		{
			// Legacy format: each question becomes a numbered title followed by an IAnswerView,
			// with a divider and a gap between questions.
			for (int i = 0; i < lessonLEIPracticeQuestions.size(); i++)
			{
				ArrayList<View> courseLearnPageLEIPracticeOptionItemViews = new ArrayList<View>();
				LessonLEIPracticeQuestion lessonLEIPracticeQuestion = lessonLEIPracticeQuestions
						.get(i);

				TextView questionTextView = new TextView(mContext);
				questionTextView
						.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.f);

				int questionType = lessonLEIPracticeQuestion.getType();
				String question = lessonLEIPracticeQuestion.getQuestion();
				if (question == null)
				{
					question = "";
				}
				// A number is added only when the text does not already start with one. The
				// pattern's . matches any character, so 3. What and 3) What both keep their text,
				// while What becomes 1. What for the first question.
				Pattern pattern = Pattern.compile("^([0-9]+.[ |\t]+)");
				Matcher matcher = pattern.matcher(question);

				if (!matcher.find())
				{
					question = String.format("%d. ", i + 1) + question;
				}
				questionTextView.setText(question);
				questionTextView.setGravity(Gravity.LEFT
						| Gravity.CENTER_VERTICAL);
				LinearLayout.LayoutParams questionTextViewlayoutParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				questionTextViewlayoutParam.setMargins(
						StyleUtil.getLearnPageMargin(), 0,
						StyleUtil.getLearnPageMargin(),
						StyleUtil.getLearnPageSpacing() * 2);
				questionTextView.setLayoutParams(questionTextViewlayoutParam);
				questionTextView.setTextColor(StyleUtil.getLearnPageTextColor());
				questionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				questionTextView
						.setBackgroundResource(R.drawable.course_learn_lei_practice_question_background);
				questionTextView.setPadding(StyleUtil.getLearnPageMargin(),
						StyleUtil.getLearnPageMargin(),
						StyleUtil.getLearnPageMargin(),
						StyleUtil.getLearnPageMargin());

				this.addView(questionTextView);

				IAnswerView answerView = null;
				StoreCourse _storeCourse = null;
				// Only the first vararg is used; without one the answer views get null.
				if (storeCourse != null && storeCourse.length != 0)
					_storeCourse = storeCourse[0];

				// 题型：1 单选，2 多选，3 填空，4 判断，5 问答
				if (questionType == 3)
				{
					// The tests run in order, so the declared type does not always decide: a type
					// 4 question with exactly one answer gets SingleSelection, and any question
					// not of type 3 or 5 with several answers gets MultiSelect. A question
					// matching no branch gets only its title and no answer view.
					answerView = new Fill(mContext);
				} else if (questionType == 5)
				{
					answerView = new Answer(mContext);
				} else if (questionType == 2
						|| (lessonLEIPracticeQuestion.getAnswers() != null && lessonLEIPracticeQuestion
								.getAnswers().size() > 1))
				{
					answerView = new MultiSelect(mContext);
				} else if (questionType == 1
						|| (lessonLEIPracticeQuestion.getAnswers() != null && lessonLEIPracticeQuestion
								.getAnswers().size() == 1))
				{
					answerView = new SingleSelection(mContext);
				} else if (questionType == 4)
				{
					answerView = new Judge(mContext);
				}
				
				if(answerView!=null){
					answerView.setStoreCourse(_storeCourse);
					answerView.setCallback(mCourseLearnPageLEIPracticeItemContentViewCallback);
					// checkAnswer puts the views in review mode with the answers visible.
					if (checkAnswer)
					{
						answerView.setCheckAnswer(true);
						answerView.setShowAnswer(true);
					} else
					{
						// A normal load with a saved record marks the views checked but keeps the
						// answers hidden, then restores each question's earlier input from the
						// record.
						if (studyRecord.getAnswerRecord() != null)
						{
							answerView.setCheckAnswer(true);
							answerView.setShowAnswer(false);
							
							// The record is a JSON array whose element i is an object keyed by the
							// string i, holding that question's input as a JSON array, for example
							// [{"0":[1,3]},{"1":["text"]}]. If this parse fails jsonArray stays
							// null, the lookup below throws, the general catch logs it and the
							// question gets no restored input.
							JSONArray jsonArray = null;
							try
							{
								jsonArray = new JSONArray(
										studyRecord.getAnswerRecord());
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
							// Same choice test as when picking the view: choice questions restore
							// integer selections, all others string entries.
							if (questionType == 2
									|| (lessonLEIPracticeQuestion.getAnswers() != null && lessonLEIPracticeQuestion
											.getAnswers().size() > 1)
									|| questionType == 1
									|| (lessonLEIPracticeQuestion.getAnswers() != null && lessonLEIPracticeQuestion
											.getAnswers().size() == 1))
							{
								ArrayList<Integer> selections = null;
								try
								{
									selections = JsonUtil
											.jsonArrayToList(new JSONArray(
													jsonArray.getJSONObject(i)
															.get(i + "") + ""));
								} catch (JSONException e)
								{
									e.printStackTrace();
								} catch (Exception e)
								{
									e.printStackTrace();
								}
								if (selections != null)
								{
									lessonLEIPracticeQuestion
											.setSelections(selections);
								}

							} else
							{
								ArrayList<String> newSelections = null;
								try
								{
									newSelections = JsonUtil
											.jsonArrayToList(new JSONArray(
													jsonArray.getJSONObject(i)
															.get(i + "") + ""));
								} catch (JSONException e)
								{
									e.printStackTrace();
								} catch (Exception e)
								{
									e.printStackTrace();
								}
								if (newSelections != null)
								{
									lessonLEIPracticeQuestion
											.setNewSelections(newSelections);
								}
							}
						}
					}
					// The question, with any restored input, is handed over only after the mode
					// and callback have been set on the view.
					answerView.setLessonLEIPracticeQuestion(lessonLEIPracticeQuestion);
					this.addView((View) answerView);
				}
				
				// A divider and gap go only between questions, not after the last one.
				if (i < lessonLEIPracticeQuestions.size() - 1)
				{
					TextView dividerView = new TextView(mContext);
					LinearLayout.LayoutParams dividerViewParam = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							2);
					dividerView.setLayoutParams(dividerViewParam);
					dividerView
							.setBackgroundResource(R.drawable.course_learn_lei_practice_divier);

					this.addView(dividerView);

					TextView spacingTextView1 = new TextView(mContext);
					LinearLayout.LayoutParams spacingTextViewParam1 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							StyleUtil.getLearnPageSpacing() * 2);
					spacingTextView1.setLayoutParams(spacingTextViewParam1);
					this.addView(spacingTextView1);
				}

			}
			// Review loads get no submit button.
			if (!checkAnswer)
			{
				Button submitButton = new Button(mContext);
				LinearLayout.LayoutParams submitButtonLayoutParam = new LinearLayout.LayoutParams(
						MetrisUtil.dip2Pixel(mContext, 200),
						MetrisUtil.dip2Pixel(mContext, 35));
				submitButtonLayoutParam.gravity = Gravity.CENTER;
				submitButton.setLayoutParams(submitButtonLayoutParam);
				submitButton
						.setBackgroundResource(R.drawable.generic_button_background);
				submitButton.setText(R.string.course_learn_page_option_submit);
				submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				submitButton.setTextColor(Color.WHITE);
				submitButton.setPadding(0, 0, 0, 0);
				// Submit commits every direct child that is an IAnswerView; titles, dividers and
				// spacers fail the type check. The callback runs only after all commits.
				submitButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						for (int i = 0; i < CourseLearnPageLEIPracticeItemContentView.this
								.getChildCount(); i++)
						{
							if (CourseLearnPageLEIPracticeItemContentView.this
									.getChildAt(i) instanceof IAnswerView)
							{
								((IAnswerView) CourseLearnPageLEIPracticeItemContentView.this
										.getChildAt(i)).commit();
							}
						}

						if (mCourseLearnPageLEIPracticeItemContentViewCallback != null)
						{
							mCourseLearnPageLEIPracticeItemContentViewCallback
									.onCourseLearnPageLEIPracticeSubmitClicked(CourseLearnPageLEIPracticeItemContentView.this);
						}
					}
				});
				this.addView(submitButton);

				TextView spacingTextView1 = new TextView(mContext);
				LinearLayout.LayoutParams spacingTextViewParam1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						StyleUtil.getLearnPageSpacing() * 2);
				spacingTextView1.setLayoutParams(spacingTextViewParam1);
				this.addView(spacingTextView1);
			}
		}
	}

	/**
	 * Converts an object whose values are arrays into a map from each key to a list of its
	 * elements. A key whose value is not an array makes getJSONArray throw; the exception is
	 * logged and the key is left out of the map.
	 */
	private static HashMap toMap(JSONObject jsonObject)
	{
		HashMap data = new HashMap();
		Iterator it = jsonObject.keys();
		while (it.hasNext())
		{
			try
			{
				String key = String.valueOf(it.next());
				List<Object> arrayList = new ArrayList<Object>();
				jsonObject.get(key);
				JSONArray jsonArray = jsonObject.getJSONArray(key);
				if (jsonArray != null)
				{
					int len = jsonArray.length();
					for (int i = 0; i < len; i++)
					{
						arrayList.add(jsonArray.get(i));
					}
				}
				data.put(key, arrayList);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Grades the task questions from the current view state. For child j of bigQuestionLayout it
	 * takes question j, reads the answer from the controls, locks them and marks the picks,
	 * appends right-answer, given-answer and explanation rows, and builds a Question record.
	 * Afterwards the button becomes the redo button and the records go to onSubmit. view must be
	 * the submit Button.
	 */
	private void showAnswer(View view)
	{

		ArrayList<com.syrarel.umooctea.entity.Question> questions = mLessonLEIPracticeItem
				.getTskQuestions();
		float score = 0;
		ArrayList<Question> recordQuestions = new ArrayList<Question>();

		com.syrarel.umooctea.entity.Question question = questions.get(0);
		// All children of bigQuestionLayout are sub-question layouts, so the index j lines up with
		// the question list.
		for (int j = 0; j < bigQuestionLayout.getChildCount(); j++)
		{
			if (bigQuestionLayout.getChildAt(j) instanceof LinearLayout)
			{
				LinearLayout subQuestionLayout = (LinearLayout) bigQuestionLayout
						.getChildAt(j);

				com.syrarel.umooctea.entity.Question subQuestion = questions
						.get(j);
				String myAnswer = "";
				// Choice and judge rows are matched by instanceof LinearLayout, which skips the
				// title; the text and matching branches read their control directly and leave the
				// loop on the first pass.
				for (int k = 0; k < subQuestionLayout.getChildCount(); k++)
				{
					if (subQuestion.getType() == 2
							|| subQuestion.getType() == 1)
					{
						if (subQuestionLayout.getChildAt(k) instanceof LinearLayout)
						{
							LinearLayout itemLayout = (LinearLayout) subQuestionLayout
									.getChildAt(k);
							// Disabled rows ignore further taps.
							itemLayout.setEnabled(false);

							if (itemLayout.isSelected())
							{
								// Child k is option k - 1 because the title is child 0. Picks are
								// joined with |, so choosing A and C gives A|C| here and A|C after
								// trimming. The highlight is cleared so the result icon shows the
								// pick instead.
								myAnswer += optionNumberCharacters[k - 1] + "|";
								itemLayout.setSelected(false);
								ImageView resultImage = new ImageView(mContext);
								LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
										MetrisUtil.dip2Pixel(mContext, 45),
										LinearLayout.LayoutParams.MATCH_PARENT);
								param.gravity = Gravity.CENTER_VERTICAL;
								param.weight = 1;
								param.rightMargin = MetrisUtil.dip2Pixel(mContext, 10);
								resultImage.setLayoutParams(param);
								resultImage
										.setBackgroundColor(getResources()
												.getColor(R.color.white_bg));
								// The letter was just appended to myAnswer, so the icon depends on
								// whether the right answer contains it.
								if (subQuestion
										.getRightAnswer()
										.indexOf(
												optionNumberCharacters[k - 1]) != -1
										&& myAnswer
												.indexOf(optionNumberCharacters[k - 1]) != -1)
								{
									resultImage
											.setImageResource(R.drawable.question_right);
								} else
								{
									resultImage
											.setImageResource(R.drawable.question_wrong);
								}
								itemLayout.addView(resultImage);
							}
						}
					} else if (subQuestion.getType() == 4)
					{
						if (subQuestionLayout.getChildAt(k) instanceof LinearLayout)
						{
							LinearLayout itemLayout = (LinearLayout) subQuestionLayout
									.getChildAt(k);
							itemLayout.setEnabled(false);

							if (itemLayout.isSelected())
							{
								// Row child 1 yields true and child 2 yields false. Comparing the
								// whole answer works because at most one judge row can be selected
								// at this point.
								myAnswer += k - 1 == 0 ? "true" : "false";
								itemLayout.setSelected(false);
								ImageView resultImage = new ImageView(mContext);
								LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
										MetrisUtil.dip2Pixel(mContext, 45),
										MetrisUtil.dip2Pixel(mContext, 45));
								param.gravity = Gravity.CENTER_VERTICAL;
								param.weight = 1;
								param.rightMargin = MetrisUtil.dip2Pixel(mContext, 10);
								resultImage.setLayoutParams(param);
								if (subQuestion.getRightAnswer().equals(
										myAnswer))
								{
									resultImage
											.setImageResource(R.drawable.question_right);
								} else
								{
									resultImage
											.setImageResource(R.drawable.question_wrong);
								}
								itemLayout.addView(resultImage);
							}
						}
					} else if (subQuestion.getType() == 3
							|| subQuestion.getType() == 5)
					{
						// The EditText is child 1, right after the title.
						EditText answerEditText = (EditText) subQuestionLayout
								.getChildAt(1);
						answerEditText.setEnabled(false);
						myAnswer = answerEditText.getText().toString();
						break;
					} else if (subQuestion.getType() == 12) {
					   // At this point the slot strip is the second-to-last child, as laid out in
					   // setLessonLEIPracticeItem. Slots are read at even indices, empty ones are
					   // skipped by their null tag, and each tag maps back to a letter: slots B,
					   // empty, A give B;A; and B;A after trimming.
					   LinearLayout  answerLinearLayout =(LinearLayout) subQuestionLayout.getChildAt(subQuestionLayout.getChildCount()-2);
					   for (int l = 0; l < answerLinearLayout.getChildCount(); l = l + 2)
					   {
						   TextView slot = (TextView) answerLinearLayout.getChildAt(l);
						   if(slot.getTag() == null)
						   {
							   continue;
						   }
						   myAnswer += optionNumberCharacters[Integer.valueOf(slot.getTag().toString())] + ";"; 
					   }
					   break;
					}
				}

				// 处理下选择题和连线题答案，去掉末尾多余的|或;
				if ((subQuestion.getType() == 1 || subQuestion.getType() == 2)
						&& myAnswer.lastIndexOf("|") != -1
						|| subQuestion.getType() == 12 && myAnswer.lastIndexOf(";") != -1)
					myAnswer = myAnswer.substring(0, myAnswer.length() - 1);

				// Result rows go below the controls: right answer, given answer, explanation. They
				// change the child count; since the button listener is swapped below, the next
				// grading happens only after redo has rebuilt the tree.
				LinearLayout rightAnswerLayout = new LinearLayout(mContext);
				rightAnswerLayout.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams rightAnswerParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rightAnswerParams.topMargin = MetrisUtil.dip2Pixel(mContext, 15);
				rightAnswerLayout.setLayoutParams(rightAnswerParams);
				rightAnswerLayout.setPadding(StyleUtil.getLearnPageMargin(),
						StyleUtil.getLearnPageMargin(),
						StyleUtil.getLearnPageMargin(),
						StyleUtil.getLearnPageMargin());
				subQuestionLayout.addView(rightAnswerLayout);

				TextView rightAnswerTitle = new TextView(mContext);
				rightAnswerTitle.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				rightAnswerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				rightAnswerTitle.setTextColor(StyleUtil.getLearnPageTextColor());
				rightAnswerTitle.setText("正确答案：");
				rightAnswerLayout.addView(rightAnswerTitle);

				TextView rightAnswerTextView = new TextView(mContext);
				rightAnswerTextView.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				rightAnswerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				rightAnswerTextView.setTextColor(Color.rgb(111, 199, 146));

				// Judge answers true and false show as 正确 and 错误; other answers show their ; and |
				// separators as spaces, so A|C appears as A C.
				String tempRightAnswer;
				if (subQuestion.getRightAnswer().equals("true"))
					tempRightAnswer = "正确";
				else if (subQuestion.getRightAnswer().equals("false"))
					tempRightAnswer = "错误";
				else
					tempRightAnswer = subQuestion.getRightAnswer();
				rightAnswerTextView.setText(tempRightAnswer.replaceAll(";|\\|",
						" "));
				rightAnswerLayout.addView(rightAnswerTextView);

				LinearLayout.LayoutParams myAnswerParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rightAnswerLayout.setLayoutParams(rightAnswerParams);
				LinearLayout myAnswerLayout = new LinearLayout(mContext);
				myAnswerLayout.setOrientation(LinearLayout.HORIZONTAL);
				myAnswerLayout.setLayoutParams(myAnswerParams);
				myAnswerLayout.setPadding(StyleUtil.getLearnPageMargin(),
						StyleUtil.getLearnPageMargin(),
						StyleUtil.getLearnPageMargin(),
						StyleUtil.getLearnPageMargin());
				subQuestionLayout.addView(myAnswerLayout);

				TextView myAnswerTitle = new TextView(mContext);
				myAnswerTitle.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				myAnswerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				myAnswerTitle.setTextColor(StyleUtil.getLearnPageTextColor());
				myAnswerTitle.setText("你的答案：");
				myAnswerLayout.addView(myAnswerTitle);

				TextView myAnswerTextView = new TextView(mContext);
				myAnswerTextView.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				myAnswerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				myAnswerTextView.setTextColor(Color.rgb(111, 199, 146));

				String tempMyAnswer;
				if (myAnswer.equals("true"))
					tempMyAnswer = "正确";
				else if (myAnswer.equals("false"))
					tempMyAnswer = "错误";
				else
					tempMyAnswer = myAnswer.replaceAll(";|\\|", " ");

				myAnswerTextView.setText(tempMyAnswer);
				myAnswerLayout.addView(myAnswerTextView);

				/**
				 * 增加解析字段
				 */
				LinearLayout answerAnalysisLayout = new LinearLayout(mContext);
				// Explanation row: a shaded label, a 10 dip gap, then the HTML explanation text.
				answerAnalysisLayout.setOrientation(LinearLayout.HORIZONTAL);
				answerAnalysisLayout.setLayoutParams(myAnswerParams);
				answerAnalysisLayout.setPadding(StyleUtil.getLearnPageMargin(),
						StyleUtil.getLearnPageMargin(),
						StyleUtil.getLearnPageMargin(),
						StyleUtil.getLearnPageMargin());
				subQuestionLayout.addView(answerAnalysisLayout);

				TextView answerAnalysisTitle = new TextView(mContext);
				answerAnalysisTitle.setLayoutParams(new LayoutParams(
						MetrisUtil.dip2Pixel(mContext, 70), MetrisUtil.dip2Pixel(mContext, 30)));
				answerAnalysisTitle.setBackgroundColor(Color
						.rgb(199, 240, 215));
				answerAnalysisTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				answerAnalysisTitle.setGravity(Gravity.CENTER);
				answerAnalysisTitle.setText("解析");
				answerAnalysisTitle.setTextColor(StyleUtil
						.getLearnPageTextColor());
				answerAnalysisLayout.addView(answerAnalysisTitle);

				View middleView = new View(mContext);
				middleView.setLayoutParams(new LayoutParams(MetrisUtil.dip2Pixel(mContext,
						10), MetrisUtil.dip2Pixel(mContext, 30)));
				answerAnalysisLayout.addView(middleView);

				TextView answerAnalysisTextView = new TextView(mContext);
				answerAnalysisTextView.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				answerAnalysisTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				answerAnalysisTextView.setTextColor(StyleUtil
						.getLearnPageTextColor());
				answerAnalysisTextView.setText(HtmlHelper.fromHtml(subQuestion.getAnswerJiex() ));
				answerAnalysisLayout.addView(answerAnalysisTextView);

				// Scoring: an essay answer that StringUtil.valid accepts earns the full score
				// without comparison. Fill-in compares after removing &nbsp;, whitespace and
				// common separators from both sides, so a, b matches a;b as ab. All other types
				// compare after turning ; and | into spaces, so A|C must equal the right answer in
				// the same order. An answer that does not match leaves the record score unset.
				Question recordQuestion = new Question();
				if (subQuestion.getType() == 5
						&& StringUtil.valid(myAnswer))
				{
					recordQuestion.setQuestioniScore(subQuestion.getScore());
				} else if (subQuestion.getType() == 3)
				{
					// 对填空题的对错进行特殊处理
					String rightAns = subQuestion.getRightAnswer().replaceAll(
							"&nbsp;|\\s|,|，|;|、|\\/|；|\\|", "");
					String myAns = myAnswer.replaceAll("&nbsp;|\\s|,|，|;|、|\\/|；|\\|", "");
					if (rightAns.equals(myAns))
					{
						score += subQuestion.getScore();
						recordQuestion.setQuestioniScore(subQuestion.getScore());
					}
				} else
				{
					// 对其他题型直接比较最终答案
					String rightAns = subQuestion.getRightAnswer().replaceAll(
							"[;|\\|]", " ");
					String myAns = myAnswer.replaceAll("[;|\\|]", " ");

					if (rightAns.equals(myAns))
					{
						score += subQuestion.getScore();
						recordQuestion.setQuestioniScore(subQuestion.getScore());
					}
				}

				// Escaped before storing; the load path unescapes it for prefill.
				myAnswer = EscapeUtil.escape(myAnswer);
				recordQuestion.setQuestionID((subQuestion.getQuestionID()));
				recordQuestion.setAnswer(myAnswer);
				recordQuestions.add(recordQuestion);
			}
		}

		((Button) view).setText("重做");
		// Redo clears this view and rebuilds with checkAnswer true, so no study record is read and
		// no automatic grading follows; answers still held in mAnsweredQuestionRecord are
		// preselected again.
		view.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				removeAllViews();
				setLessonLEIPracticeItem(mLessonLEIPracticeItem, true);
			}

		});

		// Records go out in question order, one per sub-question, including unanswered ones with
		// an empty answer.
		if (mCourseLearnPageLEIPracticeItemContentViewCallback != null)
			mCourseLearnPageLEIPracticeItemContentViewCallback
					.onSubmit(recordQuestions);
	}

	/**
	 * Click handler for legacy option views, bound to a question index and an option position.
	 * Selections are stored on the question as 1-based option numbers.
	 */
	private class OnOptionClickListener implements OnClickListener
	{

		private int mOptionIndex;
		private int mQuestionIndex;

		public OnOptionClickListener(int optionIndex, int questionIndex)
		{
			mOptionIndex = optionIndex;
			mQuestionIndex = questionIndex;
		}

		public int getOptionIndex()
		{
			return mOptionIndex;
		}

		public int getQuestionIndex()
		{
			return mQuestionIndex;
		}

		@Override
		public void onClick(View view)
		{
			ArrayList<LessonLEIPracticeQuestion> lessonLEIPracticeQuestions = mLessonLEIPracticeItem
					.getQuestions();
			LessonLEIPracticeQuestion lessonLEIPracticeQuestion = lessonLEIPracticeQuestions
					.get(getQuestionIndex());
			// More than one correct answer means multi-select: the option is toggled in the list
			// and the list is kept sorted, so tapping options 3 then 1 stores [1, 3].
			if (lessonLEIPracticeQuestion.getAnswers().size() > 1)
			{
				if (lessonLEIPracticeQuestion.getSelections() == null)
				{
					ArrayList<Integer> selections = new ArrayList<Integer>();
					selections.add(getOptionIndex() + 1);
					lessonLEIPracticeQuestion.setSelections(selections);

					view.setSelected(true);
				} else
				{
					ArrayList<Integer> selections = lessonLEIPracticeQuestion
							.getSelections();
					Integer indexObject = getOptionIndex() + 1;
					if (selections.contains(indexObject))
					{
						selections.remove(indexObject);
						view.setSelected(false);
					} else
					{
						selections.add(indexObject);
						view.setSelected(true);
					}

					Collections.sort(selections, new Comparator<Integer>()
					{
						@Override
						public int compare(Integer selection1,
								Integer selection2)
						{
							return selection1.compareTo(selection2);
						}
					});
				}
			} else
			{
				// Single answer: each previously selected view is found in
				// mCourseLearnPageLEIPracticeOptionItemViews at selection - 1 and deselected, then
				// the list holds only the new pick.
				ArrayList<Integer> selections = lessonLEIPracticeQuestion
						.getSelections();
				if (selections != null && selections.size() > 0)
				{
					ArrayList<View> courseLearnPageLEIPracticeOptionItemViews = mCourseLearnPageLEIPracticeOptionItemViews
							.get(this.getQuestionIndex());
					for (Integer selection : selections)
					{
						View selectedListTextView = courseLearnPageLEIPracticeOptionItemViews
								.get(selection - 1);
						selectedListTextView.setSelected(false);
					}

					selections.clear();
					selections.add(getOptionIndex() + 1);
				} else
				{
					ArrayList<Integer> selections1 = new ArrayList<Integer>();
					selections1.add(getOptionIndex() + 1);
					lessonLEIPracticeQuestion.setSelections(selections1);
				}
				view.setSelected(true);
			}
		}

	}

	/**
	 * Owner hooks: onSubmit receives the graded task records,
	 * onCourseLearnPageLEIPracticeSubmitClicked follows the legacy commits, and the same callback
	 * object is handed to each legacy answer view.
	 */
	public interface CourseLearnPageLEIPracticeItemContentViewCallback
	{
		public void onCourseLearnPageLEIPracticeAudioClicked(
				CourseLearnPageLEIPracticeItemContentView courseLearnPageLEIPracticeItemContentView,
				View v);

		public void onCourseLearnPageLEIPracticeSubmitClicked(
				CourseLearnPageLEIPracticeItemContentView courseLearnPageLEIPracticeItemContentView);

		public void onSubmit(ArrayList<Question> recordQuestions);
	}

}

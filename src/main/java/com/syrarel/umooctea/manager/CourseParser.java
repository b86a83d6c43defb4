package com.syrarel.umooctea.manager;

import com.syrarel.umooctea.courseparse.Course;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.entity.Glossary;
import com.syrarel.umooctea.entity.LessonFlashItem;
import com.syrarel.umooctea.entity.LessonHtmlItem;
import com.syrarel.umooctea.entity.Question;
import com.syrarel.umooctea.entity.QuestionItem;
import com.syrarel.umooctea.model.view.LessonImageItem;
import com.syrarel.umooctea.model.view.LessonLEIAudioResponse;
import com.syrarel.umooctea.model.view.LessonLEIAudioResponseItem;
import com.syrarel.umooctea.model.view.LessonLEIAudioText;
import com.syrarel.umooctea.model.view.LessonLEIAudioTextItem;
import com.syrarel.umooctea.model.view.LessonLEIAudioItem;
import com.syrarel.umooctea.model.view.LessonLEIPracticeItem;
import com.syrarel.umooctea.model.view.LessonLEIPracticeQuestion;
import com.syrarel.umooctea.model.view.LessonLEIRolePlayDialog;
import com.syrarel.umooctea.model.view.LessonLEIRolePlayItem;
import com.syrarel.umooctea.model.view.LessonLEIVideoItem;
import com.syrarel.umooctea.model.view.LessonOptionTestItem;
import com.syrarel.umooctea.model.view.LessonPlainTextItem;
import com.syrarel.umooctea.model.view.LessonSection;
import com.syrarel.umooctea.model.view.LessonSectionItem;
import com.syrarel.umooctea.model.view.LessonStatementTestItem;
import com.syrarel.umooctea.model.view.LessonVideoItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads course.json of an unpacked zip course (storeCourse.getExtract()) into a Course. A zip
 * lesson holds its pages directly as its sections; lesson and page ids are their positions.
 * Items have the shape of the server's coursestruct items; a media path that is not an http://
 * URL is relative to the lesson's media folder <extract>/lesson-NN/. Returns null on any error.
 */
public class CourseParser {

	public Course parseCourse(StoreCourse storeCourse) {
		try {
			File file = new File(storeCourse.getExtract(), "course.json");
			byte[] bytes = new byte[(int) file.length()];
			InputStream in = new FileInputStream(file);
			try {
				for (int read = 0; read < bytes.length;) {
					read += in.read(bytes, read, bytes.length - read);
				}
			} finally {
				in.close();
			}
			JSONObject json = new JSONObject(new String(bytes, "UTF-8"));

			Course course = new Course();
			course.setId(storeCourse.getId());
			course.setTitle(json.optString("title", storeCourse.getTitle()));
			course.setMinratio(json.optInt("minratio"));
			course.setPassmark(json.optInt("passmark"));
			course.setGlossaries(new ArrayList<Glossary>());
			JSONArray glossaries = json.optJSONArray("glossaries");
			for (int i = 0; glossaries != null && i < glossaries.length(); i++) {
				Glossary glossary = new Glossary();
				glossary.setName(glossaries.getJSONObject(i).optString("name"));
				glossary.setContent(glossaries.getJSONObject(i).optString("content"));
				course.getGlossaries().add(glossary);
			}
			course.setLessons(new ArrayList<Lesson>());
			JSONArray lessons = json.getJSONArray("lessons");
			for (int i = 0; i < lessons.length(); i++) {
				JSONObject lessonJson = lessons.getJSONObject(i);
				Lesson lesson = new Lesson();
				lesson.setIndex(i);
				lesson.setId(String.valueOf(i));
				lesson.setTitle(lessonJson.optString("title"));
				lesson.setStatus(0);
				lesson.setSections(new ArrayList<LessonSection>());
				String mediaDir = String.format("%s/lesson-%02d/", storeCourse.getExtract(), i + 1);
				JSONArray pages = lessonJson.getJSONArray("pages");
				for (int j = 0; j < pages.length(); j++) {
					JSONObject pageJson = pages.getJSONObject(j);
					LessonSection page = new LessonSection();
					page.setId(j);
					page.setIndex(j);
					page.setTitle(pageJson.optString("title"));
					page.setItems(new ArrayList<LessonSectionItem>());
					JSONArray items = pageJson.getJSONArray("items");
					for (int k = 0; k < items.length(); k++) {
						LessonSectionItem item = parseItem(items.getJSONObject(k), mediaDir, page);
						if (item != null) {
							item.setId(k);
							item.setIndex(k);
							page.getItems().add(item);
						}
					}
					lesson.getSections().add(page);
					lesson.addPageSize();
					storeCourse.addPageSize();
				}
				course.getLessons().add(lesson);
			}
			return course;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Same type codes as coursestruct items; other types give null. */
	private LessonSectionItem parseItem(JSONObject json, String mediaDir, LessonSection page)
			throws Exception {
		if (json.has("kind")) {
			return parseKind(json, mediaDir, page);
		}
		String content = json.optString("content");
		String media = content.startsWith("http://") ? content : mediaDir + content;
		switch (json.optInt("type")) {
		case 1:
		case 2:
			LessonPlainTextItem text = new LessonPlainTextItem();
			text.setText(content);
			return text;
		case 3:
			LessonImageItem image = new LessonImageItem();
			image.setImage(media);
			if (page.getType() == 0) {
				page.setType(3);
			}
			return image;
		case 4:
			LessonLEIVideoItem video = new LessonLEIVideoItem();
			video.setVideo(media);
			if (page.getType() != 6) {
				page.setType(4);
			}
			return video;
		case 5:
			LessonLEIAudioItem audio = new LessonLEIAudioItem();
			audio.setAudio(media);
			if (page.getType() != 6) {
				page.setType(5);
			}
			return audio;
		case 6:
			page.setIsPracticeSection(true);
			page.setType(6);
			LessonLEIPracticeItem practice = new LessonLEIPracticeItem();
			practice.setTskQuestions(parseQuestions(json.optJSONArray("questions")));
			return practice;
		case 8:
			LessonHtmlItem html = new LessonHtmlItem();
			html.setHtmlUrl(content);
			return html;
		case 9:
			LessonFlashItem flash = new LessonFlashItem();
			flash.setFlashUrl(content);
			return flash;
		}
		return null;
	}

	/**
	 * Items that coursestruct has no code for, given by their own type code ("kind"); the other
	 * keys are the model's property names. Media are resolved as for "content".
	 */
	private LessonSectionItem parseKind(JSONObject json, String mediaDir, LessonSection page)
			throws Exception {
		switch (json.getInt("kind")) {
		case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_VIDEO:
			LessonVideoItem video = new LessonVideoItem();
			video.setVideo(media(json.optString("video"), mediaDir));
			video.setCover(media(json.optString("cover"), mediaDir));
			return video;
		case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_TEST_OPTION:
			LessonOptionTestItem option = new LessonOptionTestItem();
			option.setQuestion(json.optString("question"));
			option.setOptions(strings(json.optJSONArray("options"), null));
			option.setAnswers(ints(json.optJSONArray("answers")));
			option.setFeedback(json.optString("feedback"));
			return option;
		case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_TEST_STATEMENT:
			LessonStatementTestItem statement = new LessonStatementTestItem();
			statement.setNote(json.optString("note", null));
			statement.setStatements(strings(json.optJSONArray("statements"), null));
			statement.setAnswers(ints(json.optJSONArray("answers")));
			return statement;
		case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_RESPONSE:
			page.setRecordCount(json.optInt("recordCount"));
			LessonLEIAudioResponseItem responseItem = new LessonLEIAudioResponseItem();
			responseItem.setResponses(new ArrayList<LessonLEIAudioResponse>());
			JSONArray responses = json.getJSONArray("responses");
			for (int i = 0; i < responses.length(); i++) {
				LessonLEIAudioResponse response = new LessonLEIAudioResponse();
				response.setText(responses.getJSONObject(i).optString("text"));
				response.setAudio(media(responses.getJSONObject(i).optString("audio"), mediaDir));
				responseItem.getResponses().add(response);
			}
			return responseItem;
		case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_PRACTICE:
			page.setIsPracticeSection(true);
			page.setType(6);
			LessonLEIPracticeItem practice = new LessonLEIPracticeItem();
			practice.setQuestions(new ArrayList<LessonLEIPracticeQuestion>());
			JSONArray questions = json.getJSONArray("questions");
			for (int i = 0; i < questions.length(); i++) {
				JSONObject q = questions.getJSONObject(i);
				LessonLEIPracticeQuestion question = new LessonLEIPracticeQuestion();
				question.setType(q.optInt("type"));
				question.setQuestion(q.optString("question"));
				question.setOptions(strings(q.optJSONArray("options"), null));
				question.setAudios(strings(q.optJSONArray("audios"), mediaDir));
				question.setAnswers(q.has("answers") ? ints(q.getJSONArray("answers")) : null);
				question.setNewAnswers(q.has("newAnswers") ? strings(q.getJSONArray("newAnswers"), null) : null);
				practice.getQuestions().add(question);
			}
			return practice;
		case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY:
			LessonLEIRolePlayItem rolePlay = new LessonLEIRolePlayItem();
			rolePlay.setVideo(media(json.optString("video"), mediaDir));
			rolePlay.setCover(media(json.optString("cover"), mediaDir));
			rolePlay.setSpeakerNames(strings(json.optJSONArray("speakerNames"), null));
			rolePlay.setSpeakerDialogs(new ArrayList<LessonLEIRolePlayDialog>());
			JSONArray dialogs = json.getJSONArray("speakerDialogs");
			for (int i = 0; i < dialogs.length(); i++) {
				JSONObject d = dialogs.getJSONObject(i);
				LessonLEIRolePlayDialog dialog = new LessonLEIRolePlayDialog();
				dialog.setSpeaker(d.optInt("speaker"));
				dialog.setDuration(d.optInt("duration"));
				dialog.setVideo(media(d.optString("video"), mediaDir));
				dialog.setTranscript(d.optString("transcript"));
				dialog.setHelpscripts(strings(d.optJSONArray("helpscripts"), null));
				rolePlay.getSpeakerDialogs().add(dialog);
			}
			return rolePlay;
		case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_TEXT:
			LessonLEIAudioTextItem audioTextItem = new LessonLEIAudioTextItem();
			audioTextItem.setAudioTexts(new ArrayList<LessonLEIAudioText>());
			JSONArray audioTexts = json.getJSONArray("audioTexts");
			for (int i = 0; i < audioTexts.length(); i++) {
				LessonLEIAudioText audioText = new LessonLEIAudioText();
				audioText.setText(audioTexts.getJSONObject(i).optString("text"));
				audioText.setAudio(media(audioTexts.getJSONObject(i).optString("audio"), mediaDir));
				audioTextItem.getAudioTexts().add(audioText);
			}
			return audioTextItem;
		}
		return null;
	}

	private static String media(String path, String mediaDir) {
		return path.length() == 0 || path.startsWith("http://") ? path : mediaDir + path;
	}

	/** The array's strings, as media paths when mediaDir is given; an empty list for none. */
	private static ArrayList<String> strings(JSONArray array, String mediaDir) throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(mediaDir == null ? array.getString(i) : media(array.getString(i), mediaDir));
		}
		return list;
	}

	private static ArrayList<Integer> ints(JSONArray array) throws Exception {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getInt(i));
		}
		return list;
	}

	private ArrayList<Question> parseQuestions(JSONArray questionsJson) throws Exception {
		ArrayList<Question> questions = new ArrayList<Question>();
		for (int i = 0; questionsJson != null && i < questionsJson.length(); i++) {
			JSONArray subQuestions = questionsJson.getJSONObject(i).optJSONArray("subquestionlist");
			for (int j = 0; subQuestions != null && j < subQuestions.length(); j++) {
				JSONObject json = subQuestions.getJSONObject(j);
				Question question = new Question();
				question.setQuestionID(json.optInt("questionid"));
				question.setContent(json.optString("question"));
				question.setScore(json.optInt("score"));
				question.setAnswerJiex(json.optString("analysis"));
				question.setType(json.optInt("type"));
				question.setRightAnswer(json.optString("answers"));
				question.setItems(new ArrayList<QuestionItem>());
				JSONArray options = json.optJSONArray("options");
				for (int n = 0; options != null && n < options.length(); n++) {
					question.getItems().add(new QuestionItem(options.getString(n), n));
				}
				questions.add(question);
			}
		}
		return questions;
	}
}

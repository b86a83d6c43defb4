/*
 * Builds the in-memory Course from the unpacked course JSON by walking lessons, pages and items in
 * order. Each item is turned into a section item in one of two ways: a fixed switch on the
 * server's type code, or Gson mapping into the class picked by an app kind code. Media values are
 * rewritten to point into the lesson's folder, and pages get a type and practice or record flags
 * from the items they hold. The glossary list is optional. The lessons, pages and items arrays are
 * required, and any missing one makes parseCourse return null.
 */
package com.syrarel.umooctea.manager;

import com.syrarel.umooctea.courseparse.Course;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.entity.Glossary;
import com.syrarel.umooctea.entity.LessonFlashItem;
import com.syrarel.umooctea.entity.LessonHtmlItem;
import com.syrarel.umooctea.model.view.LessonImageItem;
import com.syrarel.umooctea.model.view.LessonLEIAudioItem;
import com.syrarel.umooctea.model.view.LessonLEIPracticeItem;
import com.syrarel.umooctea.model.view.LessonLEIVideoItem;
import com.syrarel.umooctea.model.view.LessonPlainTextItem;
import com.syrarel.umooctea.model.view.LessonSection;
import com.syrarel.umooctea.model.view.LessonSectionItem;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.syrarel.umooctea.model.view.LessonDidYouKnowTextItem;
import com.syrarel.umooctea.model.view.LessonExampleTextItem;
import com.syrarel.umooctea.model.view.LessonImportantTextItem;
import com.syrarel.umooctea.model.view.LessonLEIAudioResponseItem;
import com.syrarel.umooctea.model.view.LessonLEIAudioTextItem;
import com.syrarel.umooctea.model.view.LessonLEIPlainImageItem;
import com.syrarel.umooctea.model.view.LessonLEIPlainTextItem;
import com.syrarel.umooctea.model.view.LessonLEIReadingItem;
import com.syrarel.umooctea.model.view.LessonLEIRolePlayItem;
import com.syrarel.umooctea.model.view.LessonOptionTestItem;
import com.syrarel.umooctea.model.view.LessonRememberTextItem;
import com.syrarel.umooctea.model.view.LessonStatementTestItem;
import com.syrarel.umooctea.model.view.LessonThinkTextItem;
import com.syrarel.umooctea.model.view.LessonVideoItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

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
			// The array is sized from the file length. The loop is needed because a single read
			// may return fewer bytes than asked.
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
			// When "title" is missing, the store title is kept; a missing minratio or passmark
			// becomes 0.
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
				// Lesson ids are positions from 0, while the media folder counts from 1.
				lesson.setIndex(i);
				lesson.setId(String.valueOf(i));
				lesson.setTitle(lessonJson.optString("title"));
				lesson.setStatus(Lesson.DOWNLOAD_NO);
				lesson.setSections(new ArrayList<LessonSection>());
				// Example: i = 0 gives "<extract>/lesson-01/" and i = 11 gives
				// "<extract>/lesson-12/".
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
						// Skipped items still use up their position. Example: items [text, type 7,
						// image] give ids 0 and 2.
						LessonSectionItem item = parseItem(items.getJSONObject(k), mediaDir, page);
						if (item != null) {
							item.setId(k);
							item.setIndex(k);
							page.getItems().add(item);
						}
					}
					lesson.getSections().add(page);
					// Called once per page, so the page count matches the sections added.
					lesson.addPageSize();
				}
				course.getLessons().add(lesson);
			}
			return course;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The item classes by the app's own type codes (LessonSectionItem), for items given with "kind". */
	private static final Class<?>[] KINDS = { null, LessonPlainTextItem.class, LessonThinkTextItem.class,
			LessonExampleTextItem.class, LessonDidYouKnowTextItem.class, LessonRememberTextItem.class,
			LessonImportantTextItem.class, LessonImageItem.class, LessonVideoItem.class, null,
			LessonOptionTestItem.class, LessonStatementTestItem.class, null, null, null, null,
			LessonLEIPlainTextItem.class, LessonLEIAudioResponseItem.class, LessonLEIAudioItem.class,
			LessonLEIVideoItem.class, LessonLEIPracticeItem.class, LessonLEIRolePlayItem.class, LessonLEIAudioTextItem.class,
			LessonLEIReadingItem.class, LessonLEIPlainImageItem.class };

	/** Field names of the item classes without their "m": mText is "text". */
	private static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
		// Example: "mText" becomes "text" and "mVideoUrl" becomes "videoUrl". "max" is unchanged
		// because an uppercase letter must follow the "m".
		public String translateName(Field f) {
			String name = f.getName();
			return name.matches("m[A-Z].*") ? Character.toLowerCase(name.charAt(1)) + name.substring(2) : name;
		}
	}).create();

	/** A value naming a file in the lesson's image/, audio/ or video/ folder gets the folder's path. */
	private static JsonElement media(JsonElement value, String mediaDir) {
		if (value.isJsonObject()) {
			for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
				e.setValue(media(e.getValue(), mediaDir));
			}
		} else if (value.isJsonArray()) {
			for (int i = 0; i < value.getAsJsonArray().size(); i++) {
				value.getAsJsonArray().set(i, media(value.getAsJsonArray().get(i), mediaDir));
			}
		} else if (value.isJsonPrimitive() && value.getAsString().matches("(image|audio|video)/.*")) {
			return new JsonPrimitive(mediaDir + value.getAsString());
		}
		return value;
	}

	/**
	 * Same type codes as coursestruct items but practice (6); other types give null. An item with
	 * "kind" instead is of that app type code, with the fields of its class: practice is kind 20.
	 */
	private LessonSectionItem parseItem(JSONObject json, String mediaDir, LessonSection page)
			throws Exception {
		if (json.has("kind")) {
			int kind = json.getInt("kind");
			if (kind == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_RESPONSE) {
				page.setRecordCount(json.optInt("recordCount"));
			} else if (kind == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_PRACTICE) {
				page.setIsPracticeSection(true);
				page.setType(6);
			}
			// The org.json object is reparsed as a Gson tree so that media() and the field naming
			// above can be applied.
			return (LessonSectionItem) GSON.fromJson(media(JsonParser.parseString(json.toString()), mediaDir),
					KINDS[kind]);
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
			// The image type is set only on a page that has no type yet. Video and audio override
			// it unless the page is practice (6). Example: image then video gives 4, and video
			// then image stays 4.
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
		case 8:
			LessonHtmlItem html = new LessonHtmlItem();
			// HTML and Flash content is kept as given, with no media folder prefix.
			html.setHtmlUrl(content);
			return html;
		case 9:
			LessonFlashItem flash = new LessonFlashItem();
			flash.setFlashUrl(content);
			return flash;
		}
		// Type 6 and any code not listed give null, and the caller drops the item.
		return null;
	}
}

/*
 * Keeps per-video study progress for a course as a JSON array string inside a StudyRecord, with
 * one object per videoID holding the keys videoID, time, recordTime, status and current.
 * updateVideoRecord is the only writer: it parses the string, updates or creates the video's
 * object and stores the re-serialized array back on the record. The getters each re-parse the
 * string and return a field from the first object whose videoID matches. They fall back to 0 when
 * the string is not valid, has no match or fails to parse. completeVideoRecord counts finished
 * videos, and mergeVideoRecord combines a server copy with the local copy by videoID.
 */
package com.syrarel.umooctea.util;

import android.os.Build;

import com.syrarel.umooctea.record.table.StudyRecord;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyRecordUtil {
    /**
     * 记录视频播放时间
     *
     * @param record     学习记录
     * @param videoID    视频ID
     * @param videoTime  视频总时长
     * @param recordTime 本次播放时长
     * @param current    视频播放到的时间
     */
    public static void updateVideoRecord(StudyRecord record, int videoID, float videoTime,
                                         float recordTime, float current) throws JSONException {
        JSONArray videoStudyJSon = null;
        int where = -1;
        if (StringUtil.valid(record.getVideoRecord())) {
            // A malformed stored string throws JSONException to the caller here, before the record
            // has been changed.
            videoStudyJSon = new JSONArray(record.getVideoRecord());
        }

        if (videoStudyJSon == null) {
            videoStudyJSon = new JSONArray();
        }

        JSONObject recordNow = null;
        // Only the first object with this videoID is used; where keeps its index so the old copy
        // can be dropped before the updated one is appended.
        for (int i = 0; i < videoStudyJSon.length(); i++) {
            JSONObject temp = videoStudyJSon.getJSONObject(i);
            if (videoID == JsonUtil.getInt(temp, "videoID")) {
                recordNow = temp;
                where = i;
                break;
            }
        }
        if (recordNow == null) {
            recordNow = new JSONObject();
        }

        recordNow.put("videoID", videoID);
        recordNow.put("time", videoTime);
        // recordTime accumulates: each call adds this session's playback time to the stored total,
        // while time and current are overwritten.
        float totalRecordTime = JsonUtil.getFloat(recordNow, "recordTime");
        recordNow.put("recordTime", totalRecordTime + recordTime);
        // The total is compared with the whole-second part of the video length. With videoTime
        // 59.8 the cutoff is 59, so a stored 50 plus 9.5 gives 59.5 and status 1.
        if (totalRecordTime + recordTime >= (int) videoTime) {
            recordNow.put("status", 1);
        } else {
            recordNow.put("status", 0);
        }
        recordNow.put("current", current);
        // The updated object always ends up last in the array, so an existing entry is removed
        // first and recordNow is appended below.
        if (where != -1) {
            // JSONArray.remove exists only from API 19 (KITKAT). Older systems, and any case where
            // the entry is not the last element, rebuild the array without every object carrying
            // this videoID. Removing in place is used only on API 19+ when the entry is already
            // last.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ||
                    videoStudyJSon.length() - 1 > where) {
                JSONArray temp = new JSONArray();
                for (int i = 0; i < videoStudyJSon.length(); i++) {
                    JSONObject tempObject = videoStudyJSon.getJSONObject(i);
                    if (videoID != JsonUtil.getInt(tempObject, "videoID")) {
                        temp.put(tempObject);
                    }
                }

                videoStudyJSon = temp;
            } else {
                videoStudyJSon.remove(where);
            }
        }

        // For a video not seen before, this append is the whole change, so the array grows by one.
        videoStudyJSon.put(recordNow);
        record.setVideoRecord(videoStudyJSon.toString());
    }

    /**
     * 根据课程视频id得到上次播放的位置
     */
    public static int getStudyVideoRecordPositionForVideoId(StudyRecord studyRecord, int videoId) {
        String videoRecord = studyRecord.getVideoRecord();
        if (StringUtil.valid(videoRecord)) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(videoRecord);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int dbVideoId = JsonUtil.getInt(jsonObject, "videoID");
                    if (dbVideoId == videoId) {
                        // The stored current value is scaled by 1000 and truncated, so current
                        // 12.5 returns 12500. A missing video, an invalid string or a parse error
                        // all return the same 0 as a position at the start.
                        return (int) (JsonUtil.getFloat(jsonObject, "current") * 1000);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * 根据课程视频id得到学习百分比
     */
    public static int getStudyPercent(StudyRecord studyRecord, int videoId) {
        String videoRecord = studyRecord.getVideoRecord();
        if (StringUtil.valid(videoRecord)) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(videoRecord);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int dbVideoId = JsonUtil.getInt(jsonObject, "videoID");
                    if (dbVideoId == videoId) {
                        float recordTime = JsonUtil.getFloat(jsonObject, "recordTime");
                        float time = JsonUtil.getFloat(jsonObject, "time");
                        // A zero length would make the division below give Infinity or NaN, so 0
                        // is returned instead.
                        if (0 == time) {
                            return 0;
                        }

                        // Because recordTime accumulates over repeated viewing, the percent can
                        // exceed 100: recordTime 45 with time 60 gives 75, while 130 with 60 gives
                        // 216 after truncation.
                        float percent = (recordTime / time) * 100f;

                        return (int) percent;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * 根据课程视频id得到已学习时长
     */
    public static float getStudyRecordTime(StudyRecord studyRecord, int videoId) {
        String videoRecord = studyRecord.getVideoRecord();
        if (StringUtil.valid(videoRecord)) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(videoRecord);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int dbVideoId = JsonUtil.getInt(jsonObject, "videoID");
                    if (dbVideoId == videoId) {
                        // Returns the accumulated playback total, the same value updateVideoRecord
                        // adds to.
                        return JsonUtil.getFloat(jsonObject, "recordTime");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * 根据课程视频id得到视频总时长
     */
    public static float getStudyTotalTime(StudyRecord studyRecord, int videoId) {
        String videoRecord = studyRecord.getVideoRecord();
        if (StringUtil.valid(videoRecord)) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(videoRecord);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int dbVideoId = JsonUtil.getInt(jsonObject, "videoID");
                    if (dbVideoId == videoId) {
                        // Returns the video length last passed to updateVideoRecord for this
                        // video.
                        return JsonUtil.getFloat(jsonObject, "time");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * @return true表示视频全部看完
     */
    public static boolean completeVideoRecord(StudyRecord studyRecord, int size) {
        String videoRecord = studyRecord.getVideoRecord();
        boolean all = true;
        int completeVideoSize = 0;
        if (StringUtil.valid(videoRecord)) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(videoRecord);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Every object with status 1 counts as finished, whatever its videoID, so
                    // objects with a repeated videoID are each counted.
                    int status = JsonUtil.getInt(jsonObject, "status");
                    if (status == 1) {
                        completeVideoSize++;
                    }
                }

                // When the record holds more entries than size, every entry must be finished. With
                // size 3, five entries and four finished returns false, while all five finished
                // returns true.
                if (jsonArray.length() > size) {
                    if (completeVideoSize >= jsonArray.length()) {
                        all = true;
                    } else {
                        all = false;
                    }

                    return all;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Otherwise the finished count must reach size: with size 3, three finished returns true.
        // An empty, invalid or unparsable record counts 0 and returns true only when size is 0 or
        // less. A parse error partway uses the count made so far.
        if (completeVideoSize >= size) {
            all = true;
        } else {
            all = false;
        }
        return all;
    }

    /**
     * 将服务器与本库的学习纪录进行合并
     */
    public static String mergeVideoRecord(String serverStudyVideoRecord,
                                          String dbStudyVideoRecord) {
        // An invalid server string returns the local string unchanged, and an invalid local string
        // returns the server string as it is.
        if (StringUtil.valid(serverStudyVideoRecord)) {
            if (!StringUtil.valid(dbStudyVideoRecord)) {
                dbStudyVideoRecord = serverStudyVideoRecord;
            } else {
                JSONArray serverVideoRecordJs;
                JSONArray dbVideoRecordJs;
                try {
                    serverVideoRecordJs = new JSONArray(serverStudyVideoRecord);
                    dbVideoRecordJs = new JSONArray(dbStudyVideoRecord);

                    HashMap<Integer, JSONObject> mergeMap = new HashMap<>();
                    JSONObject temp;
                    for (int i = 0; i < serverVideoRecordJs.length(); i++) {
                        temp = serverVideoRecordJs.getJSONObject(i);
                        // Server entries are appended after the local ones, so in the grouping
                        // below a local entry with the same videoID is met first and becomes the
                        // kept object.
                        dbVideoRecordJs.put(temp);
                    }

                    for (int i = 0; i < dbVideoRecordJs.length(); i++) {
                        temp = dbVideoRecordJs.getJSONObject(i);
                        int videoID = JsonUtil.getInt(temp, "videoID");
                        // Later objects with an already seen videoID only add their recordTime to
                        // the kept object; its time, status and current stay as first seen. Local
                        // videoID 7 with recordTime 30 and server videoID 7 with 20 merge into one
                        // object with 50 and the local status. Duplicates within one source are
                        // summed the same way.
                        if (mergeMap.containsKey(videoID)) {
                            JSONObject mergeJson = mergeMap.get(videoID);
                            mergeJson.put("recordTime", JsonUtil.getFloat(
                                    mergeJson, "recordTime")
                                    + JsonUtil.getFloat(temp, "recordTime"));
                            mergeMap.put(videoID, mergeJson);
                        } else {
                            mergeMap.put(videoID, temp);
                        }
                    }

                    JSONArray jsonArray = new JSONArray();
                    // The output order follows HashMap iteration, not the input order.
                    Iterator<JSONObject> iterator = mergeMap.values().iterator();
                    while (iterator.hasNext()) {
                        JSONObject nextJson = iterator.next();
                        jsonArray.put(nextJson);
                    }

                    mergeMap.clear();
                    dbStudyVideoRecord = jsonArray.toString();
                } catch (JSONException e) {
                    // Any JSON failure makes the result null, so callers must handle a null merge.
                    dbStudyVideoRecord = null;
                    e.printStackTrace();
                }
            }
        }
        return dbStudyVideoRecord;
    }
}

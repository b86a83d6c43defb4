/*
 * Downloads one store course or one lesson and reports progress, finish and failure through a
 * PackageManagerCallback. For course type 1, a PackageLoader fetches the package, and its
 * callbacks chain follow-up requests that end in parsing on a background thread. For course type
 * 4, a CourseLoader fetches the course structure instead. Lesson downloads copy each unfetched
 * resource on a worker thread and post progress to a Handler on the calling thread. Success paths
 * and some failure paths remove this manager from the PackageManagerPool. cancelPackageRequest
 * stops the worker, drops both loaders and clears the callback.
 */
package com.syrarel.umooctea.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;

import com.syrarel.umooctea.courseparse.Course;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.loader.PackageLoader;
import com.syrarel.umooctea.mycourses.loader.CourseLoader;
import com.syrarel.umooctea.util.ApplicationUtil;
import com.syrarel.umooctea.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One instance follows one request at a time: requestPackage and requestLesson overwrite
 * mStoreCourse, mLesson and the callback that every later report reads.
 */
@SuppressLint("UseSparseArrays")
public class PackageManager {

	/**
	 * Read at each report rather than captured, so setPackageManagerCallback redirects later
	 * reports; null silences them.
	 */
	private PackageManagerCallback mPackageManagerCallback;
	private Context mContext;

	private StoreCourse mStoreCourse;
	private PackageLoader mPackageLoader;
	private CourseLoader mCourseLoader;
	private Thread mParseThread;

	private Lesson mLesson;
	private Thread mLessonDownloadThread;
	/**
	 * Set true just before the lesson worker starts and false by cancelPackageRequest; the worker
	 * checks it between resources and before its final status and message.
	 */
	private volatile boolean mRunning;
	private Handler mLessonDownloadHandler;
	private Handler mParseHandler;

	/**
	 * What codes for mParseHandler; a succeed message carries the parsed Course in obj.
	 */
	private static final int PARSE_HANDLER_MESSAGE_SUCCEED = 0;
	private static final int PARSE_HANDLER_MESSAGE_FAIL = 1;

	public PackageManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public void requestPackage(final StoreCourse storeCourse,
			final PackageManagerCallback callback) {
		mPackageManagerCallback = callback;
		mStoreCourse = storeCourse;
		// Status changes before any loader starts, and for any course type; types other than 1 and
		// 4 start no loader and only log the begin event.
		mStoreCourse.setStatus(StoreCourse.COURSE_STATUS_DOWNLOADING);
		
		AccountManager accountManager = ManagerFactory.managerFactory()
				.accountManager();
		if(storeCourse.getCourseType() == 1){
			// Token and user id are set only when the loader is built; a reused loader is
			// cancelled first and then pointed at the new course.
			if (mPackageLoader == null) {
				mPackageLoader = new PackageLoader(mContext);
				mPackageLoader.setToken(accountManager.getToken());
				mPackageLoader.setUserId("" + accountManager.getUserId());
				mPackageLoader
						.setPackageLoaderCallback(new PackageLoader.PackageLoaderCallback() {

							@Override
							public void onPackageDownloadRequestFinish() {
								// Progress bands for type 1: 0 to 97 while bytes arrive, 98 once
								// the download ends, 99 after the follow-up request, and 100 after
								// parsing.
								int progressValue = 98;
								mStoreCourse.setProgress(progressValue);
								if (mPackageManagerCallback != null) {
									mPackageManagerCallback
											.onPackageRequestProcess(progressValue);
								}
								mPackageLoader.requestDownloadCount();

							}

							@Override
							public void onPackageDownloadRequestProcess(
									long length) {
								// A size of 0 or less reports 0 without storing progress, which
								// also avoids dividing by zero. Example: size 2000 and length 1500
								// give 75; length 1990 gives 99.5, capped to 97.
								if (mStoreCourse.getSize() > 0) {
									double process = length * 100.0
											/ mStoreCourse.getSize();
									if (process > 97) {
										process = 97;
									}
									mStoreCourse.setProgress((int) process);
									if (mPackageManagerCallback != null) {
										mPackageManagerCallback
												.onPackageRequestProcess((int) process);
									}
								} else {
									if (mPackageManagerCallback != null) {
										mPackageManagerCallback
												.onPackageRequestProcess(0);
									}
								}

							}

							@Override
							public void onPackageDownloadRequestFail(
									String message) {
								
								HashMap<String , String> eventData = new HashMap<String , String>();
								AccountManager accountManager = ManagerFactory
										.managerFactory().accountManager();
								eventData.put("userId", "" + accountManager.getUserId());
								eventData.put("courseId", mStoreCourse.getId());
								eventData.put("courseLink", mStoreCourse.getLink());
								MobclickAgent.onEvent(mContext, "DOWNLOAD_FAIL",eventData);
								if (mPackageManagerCallback != null) {
									mPackageManagerCallback
											.onPackageRequestFail(message);
								}
								// A failed download leaves the pool by course id; the course
								// status is not reset here.
								PackageManagerPool packageManagerPool = ManagerFactory
										.managerFactory().packageManagerPool();
								packageManagerPool
										.removePackageManager(mStoreCourse
												.getId());

							}

							@Override
							public void onPackageLearningRecordsRequestFinish() {
								// Records, notes and bookmarks advance whether each step succeeds
								// or fails, so a missing extra never stops the chain before
								// parsing.
								mPackageLoader.requestLearningNotes();

							}

							@Override
							public void onPackageLearningRecordsRequestFail(
									String message) {
								mPackageLoader.requestLearningNotes();

							}

							@Override
							public void onPackageLearningNotesRequestFinish() {
								mPackageLoader.requestLearningBookmarks();
							}

							@Override
							public void onPackageLearningNotesRequestFail(
									String message) {
								mPackageLoader.requestLearningBookmarks();
							}

							@Override
							public void onPackageLearningBookmarksRequestFinish() {
								// Either end of the bookmarks request moves to 99 and starts
								// parsing.
								int process = 99;
								mStoreCourse.setProgress(process);
								if (mPackageManagerCallback != null) {
									mPackageManagerCallback
											.onPackageRequestProcess(process);
								}
								performCourseParse(mStoreCourse);
							}

							@Override
							public void onPackageLearningBookmarksRequestFail(
									String message) {
								int process = 99;
								mStoreCourse.setProgress(process);
								if (mPackageManagerCallback != null) {
									mPackageManagerCallback
											.onPackageRequestProcess(process);
								}
								performCourseParse(mStoreCourse);
							}

							@Override
							public void onPackageDownloadCountRequestFinish() {
								// Either end of the download-count request also moves to 99 and
								// starts parsing.
								int process = 99;
								mStoreCourse.setProgress(process);
								if (mPackageManagerCallback != null) {
									mPackageManagerCallback
											.onPackageRequestProcess(process);
								}
								performCourseParse(mStoreCourse);
							}

							@Override
							public void onPackageDownloadCountRequestFail(
									String message) {
								int process = 99;
								mStoreCourse.setProgress(process);
								if (mPackageManagerCallback != null) {
									mPackageManagerCallback
											.onPackageRequestProcess(process);
								}
								performCourseParse(mStoreCourse);
							}
						});
			} else {
				mPackageLoader.cancel();
			}
			mPackageLoader.setStoreCourse(mStoreCourse);
			mPackageLoader.requestPackage();
		}else if(storeCourse.getCourseType() == 4){
			if(mCourseLoader == null){
				mCourseLoader = new CourseLoader(mContext);
				// These callbacks read the mPackageManagerCallback field, so they follow the latest
				// request.
				mCourseLoader.setCourseLoaderCallback(new CourseLoader.CourseLoaderCallback() {
					
					@Override
					public void onDeleteNoteOrBookMarkSuccessed() {
					}
					
					@Override
					public void onDeleteNoteOrBookMarkFailed() {
					}
					
					@Override
					public void onCoursesListTimestampRequestSucceed(String timestamp) {
					}
					
					@Override
					public void onCoursesListTimestampRequestFail(String message) {
					}
					
					@Override
					public void onCoursesListRequestSucceed(
							ArrayList<StoreCourse> storeCourses) {
					}
					
					@Override
					public void onCoursesListRequestFail(String message) {
					}
					
					@Override
					public void onCourseStructRequestSucceed(StoreCourse storeCourse) {
						// The structure request jumps straight to ready, without progress reports.
						mStoreCourse.setStatus(StoreCourse.COURSE_STATUS_READY_FOR_LEARN);
						if (mPackageManagerCallback != null) {
							mPackageManagerCallback.onPackageRequestFinish();
						}
						
						PackageManagerPool packageManagerPool = ManagerFactory.managerFactory().packageManagerPool();
						packageManagerPool.removePackageManager(mStoreCourse.getId());
					}
					
					@Override
					public void onCourseStructRequestFail() {
						// On failure, the course goes back to ready-for-download and reports an
						// empty message.
						mStoreCourse.setStatus(StoreCourse.COURSE_STATUS_READY_FOR_DOWNLOAD);
						if (mPackageManagerCallback != null) {
							mPackageManagerCallback.onPackageRequestFail("");
						}

						PackageManagerPool packageManagerPool = ManagerFactory.managerFactory().packageManagerPool();
						packageManagerPool.removePackageManager(mStoreCourse.getId());
					}
				});
			}
			mCourseLoader.requestCourseStruct(storeCourse);
		}
		

		// The begin event is logged on every call, before any loader has reported.
		HashMap<String , String> eventData = new HashMap<String , String>();
		eventData.put("userId", "" + accountManager.getUserId());
		eventData.put("courseId", mStoreCourse.getId());
		eventData.put("courseLink", mStoreCourse.getLink());
		MobclickAgent.onEvent(mContext, "DOWNLOAD_BEGIN",eventData);

	}

	public void requestLesson(final StoreCourse storeCourse, Lesson lesson,
			final PackageManagerCallback callback) {
		mPackageManagerCallback = callback;
		mLesson = lesson;
		mStoreCourse = storeCourse;
		mLesson.setStatus(Lesson.DOWNLOAD_PROCESS);
		// Handler() binds to the Looper of the calling thread, so requestLesson must be called on
		// a thread that has one. Messages are dropped while no callback is set, except the finish
		// of a running request, which still leaves the pool.
		mLessonDownloadHandler = new Handler() {

			@Override
			public void dispatchMessage(Message msg) {
				if (mPackageManagerCallback != null) {
					switch (msg.what) {
					case 0:
						mPackageManagerCallback.onPackageRequestProcess(mLesson.getDownloadProgress());
						break;
					case 1:
						mPackageManagerCallback.onPackageRequestFinish();
						PackageManagerPool packageManagerPool = ManagerFactory
								.managerFactory().packageManagerPool();
						// Key format "courseId-lessonId", for example course "12" and lesson "3"
						// give "12-3", which is the prefix form
						// PackageManagerPool.removeLessonDownload matches.
						String key = String.format("%s-%s",
								mStoreCourse.getId(), mLesson.getId());
						packageManagerPool.removePackageManager(key);
						break;
					case 2:
						mLesson.setStatus(Lesson.DOWNLOAD_NO);
						String message = msg.obj + "";
						mPackageManagerCallback
								.onPackageRequestFail(message);
						break;
					}

				} else if (msg.what == 1 && mRunning) {
					// No row shows this lesson now; the ended download still leaves the pool.
					ManagerFactory.managerFactory().packageManagerPool().removePackageManager(
							String.format("%s-%s", mStoreCourse.getId(), mLesson.getId()));
				}
			}
		};
		mLessonDownloadThread = new Thread(){

			@Override
			public void run() {
				boolean ret = true;
				// Read once, as cancelPackageRequest clears the field from the main thread.
				Handler handler = mLessonDownloadHandler;
				// Keys are remote URLs; a null value marks a resource not yet fetched, and a path
				// marks one already stored.
				HashMap<String, String> resourcemap = mLesson
						.getLessonResourceMap();
				Iterator<String> keysIt = resourcemap.keySet().iterator();
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
				while (mRunning && keysIt.hasNext()) {
					String key = keysIt.next();
					if (!key.equals("") && (key.lastIndexOf("/") != -1)
							&& (resourcemap.get(key) == null)) {
						String localname = key.substring(key.lastIndexOf("/"),
								key.length());
						String resourcepath = mLesson.getExtract() + localname;
						boolean getFileStatus = getFile(key, resourcepath);
						if (getFileStatus) {
							// Replacing the value of an existing key is not a structural change to
							// a HashMap, so the key iterator stays valid.
							resourcemap.put(key, resourcepath);
						} else {
							// One failed resource marks the whole lesson for redownload, but the
							// loop still tries the remaining keys.
							if (ret)
								ret = false;
						}

					}
					// A progress message follows every key, skipped ones included; the handler
					// reads the percentage from mLesson.
					if (mRunning && handler != null) {
						handler.sendEmptyMessage(0);
					}
				}
				// A cancelled run sets no final status and sends no finish message.
				if (mRunning && handler != null) {
					if (ret) {
						mLesson.setStatus(Lesson.DOWNLOAD_FINISH);
					} else {
						mLesson.setStatus(Lesson.STATUS_REDOWNLOAD);
					}
					handler.sendEmptyMessage(1);
				}
			}
		
		};
		// Set before start so the worker's first check of the loop sees true.
		mRunning = true;
		mLessonDownloadThread.start();
	}

	/**
	 * Appends to localpath from its current length, so a partial file resumes. Returns false on a
	 * connection or I/O error, a read error partway through, or too little space.
	 */
	@SuppressLint("NewApi")
	public boolean getFile(String spath, String localpath) {
		HttpURLConnection connection = null;
		File tmpFile = null;
		RandomAccessFile outputStream = null;
		InputStream inputStream = null;
		boolean isFinish = true;
		try {
			tmpFile = new File(localpath);
			if (!tmpFile.exists()) {
				tmpFile.createNewFile();
			}
			// Relaxes StrictMode for the calling thread, so network and disk work here are not
			// flagged.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){ 
				  StrictMode.ThreadPolicy policy=new 
				  StrictMode.ThreadPolicy.Builder().permitAll().build(); 
				  StrictMode.setThreadPolicy(policy); 
			} 	
			URL u = new URL(spath);			
			// A first connection only reads the content length, which is -1 when the server does
			// not send it. If it equals the local file length, the file counts as complete and
			// nothing is downloaded.
			int lenth = u.openConnection().getContentLength();
			if(lenth == tmpFile.length())
				return true;
			connection = (HttpURLConnection) new URL(spath).openConnection();
			connection.setConnectTimeout(5000);
			connection.setAllowUserInteraction(true);
			// Set the range of the current request to download, in order to
			// resume breakpoint
			connection.setRequestProperty("Range", "bytes=" + tmpFile.length() + "-"
					+ lenth);
			int MB = connection.getContentLength() / 1024 / 1024;
			// Check the sdcard
			if (!ApplicationUtil.checkSpaceAvailability(mContext)) {
				LogUtil.err("内存不足！");
				return false;
			}
			// Obtain the local file position
			outputStream = new RandomAccessFile(localpath, "rw");
			// Seeking to the current length makes the writes append after the bytes already on
			// disk.
			outputStream.seek(tmpFile.length());
			final byte b[] = new byte[1024];
			int j = 0;
			inputStream = connection.getInputStream();
			// A read error ends the copy unfinished; the next run resumes the partial file
			try {
				// Copies in 1 KB chunks until end of stream.
				while ((j = inputStream.read(b)) != -1) {
					outputStream.write(b, 0, j);
				}
			} catch (Exception e) {
				e.printStackTrace();
				isFinish = false;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			isFinish = false;
		} catch (UnknownHostException e) {
			// An unknown host fails without a stack trace, unlike the other errors.
			isFinish = false;
		} catch (IOException e) {
			e.printStackTrace();
			isFinish = false;
		} catch (Exception e) {
			e.printStackTrace();
			isFinish = false;
		} finally {
			// Closes the connection and both streams, whichever of them were opened.
			try {
				if (connection != null)
					connection.disconnect();
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isFinish;
	}

	public void cancelPackageRequest() {
		// Cleared first so the worker stops at its next check and sends no finish message.
		mRunning = false;
		if (mLessonDownloadThread != null) {
			mLessonDownloadThread.interrupt();
			mLessonDownloadThread = null;
		}
		if (mLessonDownloadHandler != null) {
			// Drops queued progress and finish messages before the handler field is cleared; the
			// worker keeps its own copy of the handler but checks mRunning before sending.
			mLessonDownloadHandler.removeMessages(0);
			mLessonDownloadHandler.removeMessages(1);
			mLessonDownloadHandler = null;
		}
		if (mLesson != null) {
			// Resets the lesson even when the current request is a course download.
			mLesson.setStatus(Lesson.DOWNLOAD_NO);
		}
		if (mPackageLoader != null) {
			// Cancelling and detaching each loader keeps its late callbacks away from this
			// manager.
			mPackageLoader.cancel();
			mPackageLoader.setPackageLoaderCallback(null);
		}
		if(mCourseLoader !=null){
			mCourseLoader.cancel();
			mCourseLoader.setCourseLoaderCallback(null);
		}
		// Both loaders are dropped, so the next requestPackage builds a new one with its callbacks.
		mPackageLoader = null;
		mCourseLoader = null;
		mPackageManagerCallback = null;
	}

	public void setPackageManagerCallback(PackageManagerCallback callback) {
		mPackageManagerCallback = callback;
	}

	public PackageManagerCallback getPackageManagerCallback() {
		return mPackageManagerCallback;
	}

	public StoreCourse getStoreCourse() {
		return mStoreCourse;
	}

	private void performCourseParse(StoreCourse storeCourse) {
		// Handler() binds to the Looper of the thread that delivers the loader callback, so parse
		// results come back on that thread.
		mParseHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == PARSE_HANDLER_MESSAGE_SUCCEED) {
					Course course = (Course) msg.obj;
					handleParseSucceed(course);
				} else if (msg.what == PARSE_HANDLER_MESSAGE_FAIL) {
					handleParseFail();
				}
			}

		};

		mParseThread = new Thread() {

			@Override
			public void run() {
				CourseParser courseParser = new CourseParser();
				// A null result from the parser counts as a failed parse.
				Course course = courseParser.parseCourse(mStoreCourse);

				if (course != null) {
					// Runs on the parse thread, so the course is marked ready before the success
					// message reaches the handler.
					updateCourse(course);
					Message parseCourseMessage = Message.obtain();
					parseCourseMessage.what = PARSE_HANDLER_MESSAGE_SUCCEED;
					parseCourseMessage.obj = course;
					mParseHandler.sendMessage(parseCourseMessage);
				} else {
					mParseHandler.sendEmptyMessage(PARSE_HANDLER_MESSAGE_FAIL);
				}

			}

		};

		mParseThread.start();
	}

	private void updateCourse(Course course) {
		// Sets the final 100 and ready status, attaches the parsed course and takes its expiry
		// from the store course limit.
		mStoreCourse.setProgress(100);
		mStoreCourse.setStatus(StoreCourse.COURSE_STATUS_READY_FOR_LEARN);
		mStoreCourse.setCourse(course);

		course.setCreateDate(new Date());
		course.setExpireDate(mStoreCourse.getLimit());

		HashMap<String , String> eventData = new HashMap<String , String>();
		AccountManager accountManager = ManagerFactory
				.managerFactory().accountManager();
		eventData.put("userId", "" + accountManager.getUserId());
		eventData.put("courseId", mStoreCourse.getId());
		eventData.put("courseLink", mStoreCourse.getLink());
		MobclickAgent.onEvent(mContext, "DOWNLOAD_END",eventData);
	}



	private void handleParseSucceed(Course course) {
		if (mPackageManagerCallback != null) {
			mPackageManagerCallback.onPackageRequestProcess(100);
		}
		if (mPackageManagerCallback != null) {
			mPackageManagerCallback.onPackageRequestFinish();
		}
		PackageManagerPool packageManagerPool = ManagerFactory
				.managerFactory().packageManagerPool();
		// Leaves the pool by course id, then broadcasts the update action so that its receivers
		// can reload the course list.
		packageManagerPool.removePackageManager(mStoreCourse.getId());

		Intent intent = new Intent("com.syrarel.leiapp.action.mystorecourseupdate");
		mContext.sendBroadcast(intent);
	}

	private void handleParseFail() {
		
		HashMap<String , String> eventData = new HashMap<String , String>();
		AccountManager accountManager = ManagerFactory
				.managerFactory().accountManager();
		eventData.put("userId", "" + accountManager.getUserId());
		eventData.put("courseId", mStoreCourse.getId());
		eventData.put("courseLink", mStoreCourse.getLink());
		MobclickAgent.onEvent(mContext, "DOWNLOAD_FAIL",eventData);
		if (mPackageManagerCallback != null) {
			// Reports a null message; the course status is left as the download set it.
			mPackageManagerCallback.onPackageRequestFail(null);
		}
	}

	/**
	 * For course requests, process is a percentage from 0 to 100; the fail message may be empty or
	 * null.
	 */
	public interface PackageManagerCallback {

		void onPackageRequestFinish();

		void onPackageRequestProcess(int process);

		void onPackageRequestFail(String message);

	}

	

}

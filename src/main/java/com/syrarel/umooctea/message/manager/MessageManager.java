/*
 * Wraps the chat SDK for the app's messaging: it sends messages and records analytics on the
 * result, creates or extends temporary group chats, lists conversations and system notifications,
 * and imports notifications as local messages. Temporary groups carry a marker in their
 * description, set when they are created and read back by isTempGroup; deleteGroup and both
 * conversation listings depend on that check. Group creation, the callback-based conversation
 * listing and the notification loading each run on a new thread. Their results come back through a
 * Handler built on the calling thread, so that thread needs a Looper, such as the main thread.
 */
package com.syrarel.umooctea.message.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.easemob.EMCallBack;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.table.SysNotify;
import com.syrarel.umooctea.contact.ContactLoader;
import com.syrarel.umooctea.contact.model.ContactModel;
import com.syrarel.umooctea.manager.BaseManager;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.message.loader.MessageLoader;
import com.syrarel.umooctea.message.service.MessageService;
import com.syrarel.umooctea.util.StringUtil;
import com.syrarel.umooctea.util.UmengRecordUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class MessageManager extends BaseManager {
    /**
     * Marker written into a temporary group's description, alone or followed by "|" and a class
     * id. isTempGroup matches it as a substring, so both forms count.
     */
    private final static String TEMP_GROUP_DESC = "syrarel_lei_temp_group";

	public interface SysNotifyCallback {
		void onGetSysNotifyFailed();

		void onGetSysNotifySuccessed(List<SysNotify> notifies);
	}

	public interface ReceiveMessageCallback {
		void onReceiveFailed();

		void onReceiveSuccessed();
	}

	public interface ConversationCallback {
		void onSuccessed(List<EMConversation> conversations);
	}

	public MessageManager(Context context) {
		super(context);
	}

	public interface SendMessageCallback {
		void onSuccess();

		void onError(int code, String error);

		void onProgress(int progress, String status);
	}

	/**
	 * Only messages with a valid recipient reach the SDK. Otherwise the callback gets error code 1
	 * at once and nothing is recorded as a failure.
	 */
	public void sendMessage(final EMMessage msg, final SendMessageCallback callback) {

		UmengRecordUtil.getInstance().startRecord("UM_MESSAGE_SEND");

		String to = msg.getTo();

		if (StringUtil.valid(to)) {
			EMChatManager.getInstance().sendMessage(msg, new EMCallBack() {

				@Override
				public void onSuccess() {
					UmengRecordUtil.getInstance().startRecord(
							"UM_MESSAGE_SUCCESS");
					callback.onSuccess();

					// After a successful send, the sent message is passed to MessageService as the
					// "msg" extra.
					mContext.startService(new Intent(mContext,
							MessageService.class).putExtra("msg", msg));
				}

				@Override
				public void onError(int code, String error) {
					// Maps the chat type to the numeric type used by the failure analytics: single
					// chat 1, group 2, chat room 3. Any other type keeps the default of 1.
					int type = 1;
					switch (msg.getChatType()) {
					case Chat:
						type = 1;
						break;
					case GroupChat:
						type = 2;
						break;
					case ChatRoom:
						type = 3;
						break;
					}

					UmengRecordUtil.getInstance().sendMessageFail(
							ManagerFactory.managerFactory().accountManager()
									.getUserId(), error, type);

					callback.onError(code, error);
					MobclickAgent.reportError(mContext, new Exception(code
							+ "\n" + error));
				}

				@Override
				public void onProgress(int progress, String status) {
					callback.onProgress(progress, status);
				}
			});
		} else {
			callback.onError(1, "班级关系未维护到环信！");
		}
	}

	public interface ChatGroupCallback {
		void onCreateGroupSuccessed(EMGroup emGroup);

		void onCreateGroupFailed();
	}

	public void createConversation(final List<String> usernames,
			final ChatGroupCallback callback, final String classID,
			String... groupID) {
		// A Handler made with no arguments binds to the calling thread's Looper, so both callbacks
		// run on the caller's thread. what 0 carries the group in obj, and what 1 signals failure.
		final Handler handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case 0:
					callback.onCreateGroupSuccessed((EMGroup) msg.obj);
					break;
				case 1:
					callback.onCreateGroupFailed();
					break;
				}
			}
		};

		Thread thread = new Thread() {
			public void run() {
				try {
					// Builds the group name from at most the first three members' nicknames. Each
					// name is followed by a separator, and the loop breaks after index 2.
					StringBuffer nickNames = new StringBuffer();

					ContactModel contact = ContactLoader.getLoader(mContext)
							.getContact();

					for (int i = 0; i < usernames.size(); i++) {
						nickNames.append(contact.getNickName(usernames.get(i))
								+ "、");
						if (i == 2) {
							break;
						}
					}
					String[] members = new String[usernames.size()];

					for (int i = 0; i < usernames.size(); i++) {
						members[i] = usernames.get(i);
					}

					// Drops the trailing separator and appends the total member count. For five
					// users, three names are joined and the count 5 is added. An empty list leaves
					// nothing to trim, so at least one username is needed.
					String nickName = nickNames.substring(0,
							nickNames.length() - 1)
							+ "等" + usernames.size() + "人";

					EMGroup group = null;
					// When a group id is passed, the members are added to that group instead of a
					// new one being created. Group members are then told about the change through
					// a command message.
					if (groupID != null && groupID.length > 0) {
						String existingGroupID = groupID[0];
						EMGroupManager.getInstance().addUsersToGroup(existingGroupID,
								members);
						group = EMGroupManager.getInstance().getGroup(existingGroupID);
						if (classID != null) {
							group.setDescription(TEMP_GROUP_DESC + "|" + classID);
						}

						sendGroupChangeNotify(existingGroupID);
					} else if (classID != null) {
						// New groups are created public, with the member list and the marker
						// description. The description includes the class id when one is given.
						group = EMGroupManager.getInstance()
								.createPublicGroup(
										nickName,
										TEMP_GROUP_DESC + "|" + classID,
										members, false);
					} else {
						group = EMGroupManager.getInstance()
								.createPublicGroup(nickName, TEMP_GROUP_DESC,
										members, false);
					}

					Message msg = Message.obtain();
					msg.obj = group;
					msg.what = 0;
					handler.sendMessage(msg);
				} catch (EaseMobException e) {
					e.printStackTrace();

					Message msg = Message.obtain();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			};
		};
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	/**
	 * Sends a command message with action "groupChange" to the group. The SDK callbacks are empty,
	 * so the outcome is not reported to anyone.
	 */
	public void sendGroupChangeNotify(String groupID) {
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.setChatType(EMMessage.ChatType.GroupChat);
		String action = "groupChange";
		CmdMessageBody cmdBody = new CmdMessageBody(action);
		cmdMsg.setReceipt(groupID);// 设置要发给谁,用户username或者群聊groupid
		cmdMsg.addBody(cmdBody);
		EMChatManager.getInstance().sendMessage(cmdMsg, new EMCallBack() {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String error) {
			}
		});
	}

	/**
	 * Passes the single group id as the varargs argument, so createConversation takes the
	 * existing-group branch.
	 */
	public void addUserToGroup(List<String> usernames,
			ChatGroupCallback callback, String classID, String groupID) {
		createConversation(usernames, callback, classID, groupID);
	}

	/**
	 * Temporary groups are left and deleted through the SDK. Every other group is only removed
	 * from the local store.
	 */
	public void deleteGroup(String groupID) {

		if (isTempGroup(groupID)) {
			try {
				EMGroupManager.getInstance().exitAndDeleteGroup(groupID);
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
		} else {
			EMGroupManager.getInstance().deleteLocalGroup(groupID);
		}
	}

	/**
	 * Runs on the caller's thread. isTempGroup may fall back to fetching a group from the server
	 * for each group conversation.
	 */
	public List<EMConversation> getMsgNotifyConversation() {
		List<EMConversation> returnConversations = new ArrayList<EMConversation>();
		Hashtable<String, EMConversation> conversationTables = EMChatManager
				.getInstance().getAllConversations();

		// Iterates over a shallow copy of the SDK's table, so the loop walks a fixed snapshot of
		// the keys.
		Hashtable<String, EMConversation> conversationCopy = ((Hashtable<String, EMConversation>) conversationTables
				.clone());

		Iterator<String> its = conversationCopy.keySet().iterator();

		while (its.hasNext()) {
			String username = its.next();

			EMConversation conversation = conversationCopy.get(username);

			// Keeps temporary group conversations, the system notification conversation and all
			// one-to-one conversations. Group conversations without the marker are dropped.
			if (conversation.isGroup() && isTempGroup(username)) {
				returnConversations.add(conversation);
			} else if (username.equals("sys_notify_user")) {
				// The system notification conversation goes to the head, and the comparator keeps
				// it there.
				returnConversations.add(0, conversation);
			} else {
				if (!conversation.isGroup()) {
					returnConversations.add(conversation);
				}
			}
		}

		Collections.sort(returnConversations, new Comparator<EMConversation>() {

			@Override
			public int compare(EMConversation lhs, EMConversation rhs) {
				if (lhs.getUserName().equals("sys_notify_user")
						|| rhs.getUserName().equals("sys_notify_user")) {
					// Whichever side is the system conversation sorts first. For example, when lhs
					// is the system conversation, this is compare(false, true), which gives -1.
					return Boolean.compare(rhs.getUserName().equals("sys_notify_user"),
							lhs.getUserName().equals("sys_notify_user"));
				}
				// A conversation with no last message goes after those with one.
				if (rhs.getLastMessage() == null
						|| lhs.getLastMessage() == null) {
					return Boolean.compare(lhs.getLastMessage() == null, rhs.getLastMessage() == null);
				}

				// Otherwise the newer last message comes first. The sign of the time difference is
				// returned rather than the difference itself, since a long cannot be narrowed to
				// int without losing the sign.
				long diff = rhs.getLastMessage().getMsgTime() - lhs
						.getLastMessage().getMsgTime();
				return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
			}

		});

		return returnConversations;
	}

	/**
	 * Does the same filtering and ordering as the synchronous version, but on a new thread. The
	 * sorted list is delivered as msg.obj to the callback on the thread that called this method.
	 */
	public void getMsgNotifyConversation(final ConversationCallback callback) {
		final Handler handler = new Handler() {
			public void dispatchMessage(android.os.Message msg) {
				super.dispatchMessage(msg);
				callback.onSuccessed((List<EMConversation>) msg.obj);
			};
		};

		new Thread() {
			public void run() {
				List<EMConversation> returnConversations = new ArrayList<EMConversation>();
				Hashtable<String, EMConversation> conversationTables = EMChatManager
						.getInstance().getAllConversations();

				Hashtable<String, EMConversation> conversationCopy = ((Hashtable<String, EMConversation>) conversationTables
						.clone());

				Iterator<String> its = conversationCopy.keySet().iterator();

				while (its.hasNext()) {
					String username = its.next();

					EMConversation conversation = conversationCopy.get(username);

					if (conversation.isGroup() && isTempGroup(username)) {
						returnConversations.add(conversation);
					} else if (username.equals("sys_notify_user")) {
						returnConversations.add(0, conversation);
					} else {
						if (!conversation.isGroup()) {
							returnConversations.add(conversation);
						}
					}
				}

				Collections.sort(returnConversations,
						new Comparator<EMConversation>() {

							@Override
							public int compare(EMConversation lhs,
									EMConversation rhs) {
								if (lhs.getUserName().equals("sys_notify_user")
										|| rhs.getUserName().equals(
												"sys_notify_user")) {
									return Boolean.compare(rhs.getUserName().equals(
											"sys_notify_user"), lhs.getUserName().equals(
											"sys_notify_user"));
								}
								if (rhs.getLastMessage() == null
										|| lhs.getLastMessage() == null) {
									return Boolean.compare(lhs.getLastMessage() == null,
											rhs.getLastMessage() == null);
								}

								long diff = rhs.getLastMessage().getMsgTime() - lhs
										.getLastMessage().getMsgTime();
								return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
							}

						});

				handler.sendMessage(Message.obtain(handler, 0,
						returnConversations));
			};
		}.start();

	}

	/**
	 * Loads the conversation whose id is passed as from. It converts each message to a SysNotify,
	 * newest first, and reports success even when no conversation exists, in which case the list
	 * is empty.
	 */
	public void getSysNotify(final SysNotifyCallback callback,
			final String from) {

		// The worker fills this list and the handler reads it only after the worker sends its
		// message, so the list is complete before the callback sees it.
		final List<SysNotify> notifies = new ArrayList<SysNotify>();
		final Handler handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				callback.onGetSysNotifySuccessed(notifies);
			}
		};

		new Thread() {

			public void run() {

				EMConversation sysConversation = EMChatManager.getInstance()
						.getConversation(from);

				if (sysConversation != null) {

					List<EMMessage> messages = sysConversation
							.getAllMessages();

					Collections.sort(messages, new Comparator<EMMessage>() {

						@Override
						public int compare(EMMessage lhs, EMMessage rhs) {
							long diff = rhs.getMsgTime() - lhs.getMsgTime();
							return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
						}
						
					});

					for (EMMessage emMessage : messages) {
						SysNotify notify = null;
						try {
							// A message that fails to convert, or that converts to null, is
							// skipped instead of ending the loop.
							notify = SysNotify.messageToNotify(emMessage);
						} catch (EaseMobException e) {
							e.printStackTrace();
						}
						if (notify != null) {
							notifies.add(notify);
						}
					}
					// Opening the notification list marks that conversation as read.
					sysConversation.resetUnreadMsgCount();
					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();

	}

	@Override
	public void onDestroy() {

	}

	/**
	 * Checks the local group first and asks the server only if the group is not known locally. An
	 * unknown group, a failed fetch or an empty description all count as not temporary.
	 */
	public static boolean isTempGroup(String groupID) {
		boolean isTemp = false;
		EMGroup group = EMGroupManager.getInstance().getGroup(groupID);
		if (group == null) {
			try {
				group = EMGroupManager.getInstance().getGroupFromServer(groupID);
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
		}

		if (group != null) {
			String desc = group.getDescription();
			if (StringUtil.valid(desc) && desc.indexOf(TEMP_GROUP_DESC) != -1) {
				isTemp = true;
			}
		}

		return isTemp;
	}

	/**
	 * Imports a received text message so the notification shows up as a chat message. Type 2 goes
	 * to the homework sender, type 3 to the exam sender, and any other type to the system
	 * notification sender.
	 */
	public void addSysNotify(SysNotify notify) {
		EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		
		if (notify.getType() == 2) {
			msg.setFrom("sys_homework_user");
		} else if (notify.getType() == 3) {
			msg.setFrom("sys_exam_user");
		} else {
			msg.setFrom("sys_notify_user");
		}
		msg.setReceipt(ManagerFactory.managerFactory().accountManager()
				.getLoginName());
		msg.addBody(new TextMessageBody(notify.getContent()));
		msg.setAttribute("title", notify.getTitle());
		msg.setAttribute("content", notify.getContent());
		msg.setAttribute("id", notify.getContentID());
		// The message time comes from the notification date, so the conversation sorting orders
		// imported notifications by when they were issued.
		msg.setMsgTime(notify.getNotifyDate().getTime());
		msg.setAttribute("type", notify.getType());
		msg.setAttribute("openUrl", notify.getOpenUrl());
		EMChatManager.getInstance().importMessage(msg, true);
	}

	public interface MaintainClassManagerCallback {
		void onSuccessed();

		void onFailed();
	}

	public void setMaintainClass(String classId,
			final MaintainClassManagerCallback maintainClassManagerCallback) {
		try {
			MessageLoader messageLoader = new MessageLoader(mContext);
			// The result callback is registered before setMaintainClass is called. If a
			// DbException is thrown, it is only printed and neither callback method runs.
			messageLoader
					.maintainLoader(new MessageLoader.MaintainLoaderCallback() {
						@Override
						public void onMaintainSuccessed() {
							maintainClassManagerCallback.onSuccessed();
						}

						@Override
						public void onMaintainFailed() {
							maintainClassManagerCallback.onFailed();
						}
					});
			messageLoader.setMaintainClass(classId);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}

// Stand-in for the Easemob Android SDK 2.x (com.easemob.chat.EMGroupManager): groups kept in memory,
// one "server" table plus each user's local group list.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMGroupManager {
    private static final EMGroupManager instance = new EMGroupManager();
    private final Map<String, EMGroup> server = new HashMap<String, EMGroup>();
    private final Map<String, Map<String, EMGroup>> local = new HashMap<String, Map<String, EMGroup>>();
    private final List<GroupChangeListener> groupChangeListeners = new CopyOnWriteArrayList<GroupChangeListener>();
    private long nextGroupId = System.currentTimeMillis();

    public static EMGroupManager getInstance() {
        return instance;
    }

    public void addGroupChangeListener(GroupChangeListener listener) {
        groupChangeListeners.add(listener);
    }

    public void removeGroupChangeListener(GroupChangeListener listener) {
        groupChangeListeners.remove(listener);
    }

    /** Stand-in server side: the group listeners the app added, for a test to play a group event. */
    public List<GroupChangeListener> getGroupChangeListeners() {
        return groupChangeListeners;
    }

    private Map<String, EMGroup> local() {
        String user = EMChatManager.getInstance().getCurrentUser();
        Map<String, EMGroup> groups = local.get(user);
        if (groups == null) {
            groups = new LinkedHashMap<String, EMGroup>();
            local.put(user, groups);
        }
        return groups;
    }

    private void join(EMGroup group, String user) {
        if (!group.getMembers().contains(user)) {
            group.getMembers().add(user);
        }
        Map<String, EMGroup> groups = local.get(user);
        if (groups == null) {
            groups = new LinkedHashMap<String, EMGroup>();
            local.put(user, groups);
        }
        groups.put(group.getGroupId(), group);
    }

    public synchronized List<EMGroup> getAllGroups() {
        return new ArrayList<EMGroup>(local().values());
    }

    public synchronized EMGroup getGroup(String groupId) {
        return local().get(groupId);
    }

    public synchronized EMGroup getGroupFromServer(String groupId) throws EaseMobException {
        EMGroup group = server.get(groupId);
        if (group == null) {
            throw new EaseMobException("group not exist: " + groupId);
        }
        return group;
    }

    /** Members of a group on the "server", empty if there is no such group. */
    synchronized List<String> serverMembers(String groupId) {
        EMGroup group = server.get(groupId);
        return group == null ? new ArrayList<String>() : new ArrayList<String>(group.getMembers());
    }

    /**
     * needApprovalRequired is ignored here, whereas the SDK keeps it on the group so that later
     * join requests wait for the owner's approval when it is true.
     */
    public synchronized EMGroup createPublicGroup(String groupName, String desc, String[] members,
            boolean needApprovalRequired) throws EaseMobException {
        EMGroup group = new EMGroup(String.valueOf(nextGroupId++), groupName, desc,
                EMChatManager.getInstance().getCurrentUser());
        server.put(group.getGroupId(), group);
        join(group, group.getOwner());
        for (String member : members) {
            join(group, member);
        }
        return group;
    }

    public synchronized void addUsersToGroup(String groupId, String[] members) throws EaseMobException {
        EMGroup group = getGroupFromServer(groupId);
        for (String member : members) {
            join(group, member);
        }
    }

    /**
     * The group is dropped from each member's local list in one step and no GroupChangeListener is
     * called, whereas the SDK tells the other members through onGroupDestroy.
     */
    public synchronized void exitAndDeleteGroup(String groupId) throws EaseMobException {
        EMGroup group = getGroupFromServer(groupId);
        server.remove(groupId);
        for (String member : group.getMembers()) {
            local.get(member).remove(groupId);
        }
    }

    public synchronized void deleteLocalGroup(String groupId) {
        local().remove(groupId);
    }
}

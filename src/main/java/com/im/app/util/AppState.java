/*
 * Holds static, process-wide state shared across threads: whether the app is in the foreground,
 * which chat is open, and two concurrent sets of chat keys, one for muted chats and one for
 * changed chats. Every entry is looked up through key(), so callers must pass the same type and id
 * pairing to hit the same entry.
 */
package com.im.app.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内全局状态（前台 / 当前聊天 / 待刷新会话 / 免打扰会话）。
 */
public class AppState {
    /** App 是否在前台。 */
    public volatile static boolean foreground = false;

    /** 当前打开的会话 key，格式 type_id。 */
    public volatile static String currentChatKey = null;
    /** 免打扰会话 key 集合。 */
    private final static Set<String> mutedChats = ConcurrentHashMap.newKeySet();

    /** 会话 key：type_id。 */
    public static String key(int type, int id) { return type + "_" + id; }
    /**
     * A key stays dirty until clearDirty removes it; marking it twice changes nothing.
     */
    private final static Set<String> dirtyChats = ConcurrentHashMap.newKeySet();

    /** Mark a chat as changed. */
    public static void markDirty(int type, int id) { dirtyChats.add(key(type, id)); }
    public static boolean isDirty(int type, int id) { return dirtyChats.contains(key(type, id)); }
    public static void clearDirty(int type, int id) { dirtyChats.remove(key(type, id)); }

    public static boolean isMutedForMsg(int chatType, int groupId, int fromId) {
        // Type 2 checks the group's key; any other type checks the sender under type 1, e.g. type
        // 1 from sender 42 checks "1_42".
        return chatType == 2 ? mutedChats.contains(key(2, groupId)) : mutedChats.contains(key(1, fromId));
    }
    public static boolean isMuted(int type, int id) { return mutedChats.contains(key(type, id)); }
    public static int mutedCount() { return mutedChats.size(); }

    public static void setMuted(int type, int id, boolean on) {
        String k = key(type, id);
        if (on) mutedChats.add(k); else mutedChats.remove(k);
    }
    /**
     * Replaces the whole set, so the given keys must already be in type_id form.
     */
    public static void setAllMuted(Set<String> keys) {
        mutedChats.clear();
        mutedChats.addAll(keys);
    }
}

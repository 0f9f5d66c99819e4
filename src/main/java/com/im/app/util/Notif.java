package com.im.app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.im.app.R;
import com.im.app.ui.SystemNoticeActivity;
import com.im.app.ui.chat.ChatActivity;
import com.im.app.ui.login.LoginActivity;

import org.json.JSONObject;

/**
 * 通知：新消息按会话各一条（tag = 会话 key，id 固定）+ 一条分组摘要；另有前台服务的常驻通知。
 */
public final class Notif {
    public static final int ID_SERVICE = 1001;
    private static final int ID_MSG = 1002;
    private static final int ID_SUMMARY = 1003;
    private static final String GROUP = "im_msg";
    private static final String CH_MSG = "msg";               // 有声
    private static final String CH_MSG_SILENT = "msg_silent"; // 声音开关关闭时用
    private static final String CH_SERVICE = "service";

    private Notif() {}

    /** 会话对象：群 = target_id；单聊 = 对方（我发的看 target_id，别人发的看 sender_id）。 */
    public static int peerOf(JSONObject m) {
        if (m.optInt("chat_type") == 2) return m.optInt("target_id");
        int sender = m.optInt("sender_id");
        return sender == Prefs.getUid() ? m.optInt("target_id") : sender;
    }

    /** 新消息通知：自己发的、当前打开的会话、免打扰的都不发。 */
    public static void show(Context c, JSONObject m) {
        int type = m.optInt("chat_type"), peer = peerOf(m), sender = m.optInt("sender_id");
        String key = AppState.key(type, peer);
        if (sender == Prefs.getUid() || key.equals(AppState.currentChatKey)) return;
        if (AppState.isMutedForMsg(type, m.optInt("target_id"), sender)) return;
        NotificationManager nm = manager(c);
        if (nm == null) return;

        String nick = m.optString("sender_nickname", "");
        String name, text = preview(m.optInt("content_type"), m.optString("content", ""));
        if (type == 2) {
            name = m.optString("group_name", "");
            if (name.isEmpty()) name = "群聊";
            if (!nick.isEmpty()) text = nick + ": " + text;
        } else {
            name = nick.isEmpty() ? (peer == 1 ? "系统通知" : "新消息") : nick;
        }
        Intent i;
        if (type == 1 && peer == 1) {
            i = new Intent(c, SystemNoticeActivity.class);
        } else {
            i = new Intent(c, ChatActivity.class);
            i.putExtra("chat_type", type);
            i.putExtra("target_id", peer);
            i.putExtra("name", name);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(c, key.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        boolean sound = Prefs.isSoundEnabled();
        String ch = sound ? CH_MSG : CH_MSG_SILENT;
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, ch)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(name)
                .setContentText(text)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setGroup(GROUP)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        // 8.0 以下没有渠道，声音按开关设置
        if (sound) b.setDefaults(Notification.DEFAULT_SOUND);
        nm.notify(key, ID_MSG, b.build());

        Notification summary = new NotificationCompat.Builder(c, ch)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(c.getString(R.string.app_name))
                .setContentText("你有新消息")
                .setAutoCancel(true)
                .setGroup(GROUP)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .build();
        nm.notify(ID_SUMMARY, summary);
        PushLog.i("NOTIF", "posted " + key);
    }

    public static void cancelConversation(Context c, int chatType, int targetId) {
        NotificationManager nm = manager(c);
        if (nm != null) nm.cancel(AppState.key(chatType, targetId), ID_MSG);
    }

    public static void cancelMessageSummary(Context c) {
        NotificationManager nm = manager(c);
        if (nm != null) nm.cancel(ID_SUMMARY);
    }

    /** 前台服务常驻通知（低优先级、无声），点按回到 App。 */
    public static Notification service(Context c) {
        manager(c);
        Intent i = new Intent(c, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(c, CH_SERVICE)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(c.getString(R.string.app_name))
                .setContentText("消息服务运行中")
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    // 与会话列表的预览文字一致（MessageFragment）
    private static String preview(int contentType, String content) {
        switch (contentType) {
            case 1: return AesUtil.decrypt(content);
            case 2: return "[图片]";
            case 3: return "[语音]";
            case 4: return "[文件]";
            case 5: return "[表情]";
            case 6: return AesUtil.decrypt(content);
            case 7: return "[下单记录]";
            case 8:
                try {
                    String t = new JSONObject(AesUtil.decrypt(content)).optString("text", "");
                    return t.isEmpty() || "null".equals(t) ? "[订单通知]" : t;
                } catch (Exception e) { return "[订单通知]"; }
            default: return "[新消息]";
        }
    }

    // 取 NotificationManager，8.0+ 顺便建好渠道（重复创建无副作用）
    private static NotificationManager manager(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CH_MSG, "新消息", NotificationManager.IMPORTANCE_HIGH));
            NotificationChannel silent = new NotificationChannel(CH_MSG_SILENT, "新消息（静音）", NotificationManager.IMPORTANCE_HIGH);
            silent.setSound(null, null);
            nm.createNotificationChannel(silent);
            nm.createNotificationChannel(new NotificationChannel(CH_SERVICE, "消息服务", NotificationManager.IMPORTANCE_LOW));
        }
        return nm;
    }
}

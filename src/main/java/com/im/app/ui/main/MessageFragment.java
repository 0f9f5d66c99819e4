/*
 * Shows the conversation list tab. It builds its whole view tree in code, fetches conversations
 * from the server through load(), and renders them with ConversationAdapter, whose rows can be
 * dragged left to reveal pin and delete buttons. load() runs on resume, on pull-to-refresh, on
 * EventBus message events and on a 40-second timer while the fragment is resumed. Each call bumps
 * loadSeq, so only the newest response refills the shared conversations list. An accepted response
 * also republishes the muted keys to AppState and Prefs and posts the unread total as an "unread"
 * event. Pin, delete and group-creation requests reload the list when they succeed.
 */
package com.im.app.ui.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.im.app.net.Api;
import com.im.app.net.ApiClient;
import com.im.app.net.EventBus;
import com.im.app.ui.SystemNoticeActivity;
import com.im.app.ui.boss.BossDetailActivity;
import com.im.app.ui.chat.ChatActivity;
import com.im.app.ui.contacts.SearchUserActivity;
import com.im.app.util.AesUtil;
import com.im.app.util.AppState;
import com.im.app.util.Prefs;
import com.im.app.util.TimeUtil;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageFragment extends Fragment {
    /**
     * Combined width in dp of the pin and delete buttons. onCreateViewHolder gives each button
     * half of it (64 dp), and onChildDraw uses the full value as the furthest left a row can be
     * dragged.
     */
    private static final int ACTION_W_DP = 128;
    private TextView topTitle;
    private RecyclerView list;
    private SwipeRefreshLayout refresh;
    private TextView emptyView;
    /**
     * Shared by load() and the adapter. load() clears and refills this same list object in place,
     * so the adapter always reads the current data without being handed a new list.
     */
    private List<JSONObject> conversations = new ArrayList<>();
    private ConversationAdapter adapter;
    private int loadSeq = 0;                 // 防乱序响应：只采纳最新一次请求的结果
    /**
     * Bound to the main looper so the periodic task runs on the UI thread, where it may touch list
     * and start load().
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    // 兜底刷新：每 40 秒若本页可见、且会话列表处于顶部，静默拉新一次会话列表。
    // 用户已下滚列表时不刷新。
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (isResumed()) {
                LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
                // findFirstVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when nothing
                // is shown, so the <= 0 test also refreshes an empty list.
                if (lm != null && lm.findFirstVisibleItemPosition() <= 0) load();
            }
            // The task reschedules itself even when it skipped loading. Only the removeCallbacks
            // calls in onResume and onPause break the chain.
            refreshHandler.postDelayed(this, 40000);
        }
    };
    // 事件订阅：收到新消息 / 撤回 / 拒收 / 双向清空时刷新会话列表（seq 防乱序保证正确性）
    private final EventBus.Listener eventListener = (event, data) -> {
        // Any other event name is ignored, including the "unread" event that load() itself posts,
        // so a reload never triggers another reload.
        if (event.equals("msg") || event.equals("msg_recall") || event.equals("msg_reject")
                || event.equals("clear_mine") || event.equals("clear_chat")) load();
    };

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle saved) {
        // Root is a vertical stack: top bar, then the refresh/list area and the empty placeholder.
        // The last two each take weight 1 with zero height.
        LinearLayout root = Ui.v(requireContext());
        root.setBackgroundColor(Color.parseColor("#F4F6F9"));

        // 顶部栏
        LinearLayout topBar = Ui.h(requireContext());
        topBar.setBackgroundColor(Color.WHITE);
        topBar.setPadding(0, Ui.dp(requireContext(), 10), Ui.dp(requireContext(), 8), Ui.dp(requireContext(), 10));
        // Default title. loadAppTitleIfNeeded replaces it only when the server returns a non-empty
        // app_title.
        topTitle = Ui.textBold(requireContext(), "IM通讯", 17, Color.parseColor("#333333"));
        topTitle.setGravity(Gravity.CENTER);
        topBar.addView(topTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView plus = Ui.text(requireContext(), "＋", 26, Color.BLACK);
        plus.setGravity(Gravity.CENTER);
        plus.setPadding(Ui.dp(requireContext(), 14), 0, Ui.dp(requireContext(), 10), 0);
        plus.setOnClickListener(v -> showPopupMenu(plus));
        topBar.addView(plus);
        // 顶部栏 + 底部分隔线：用 vertical 容器把两者纵向排列，让分隔线紧贴栏底。
        LinearLayout topBox = Ui.v(requireContext());
        topBox.addView(topBar);
        View line = new View(requireContext());
        line.setBackgroundColor(Color.parseColor("#E5E5E5"));
        // -1 is MATCH_PARENT, and the height of 1 is a raw pixel, not dp.
        topBox.addView(line, new LinearLayout.LayoutParams(-1, 1));
        root.addView(topBox);

        // 会话列表
        refresh = new SwipeRefreshLayout(requireContext());
        refresh.setColorSchemeColors(Color.parseColor("#07C160"));
        list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new ConversationAdapter();
        list.setAdapter(adapter);
        // 会话行左滑：露出「置顶 / 删除」两个按钮
        ItemTouchHelper.SimpleCallback swipeCb = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override public boolean onMove(RecyclerView r, RecyclerView.ViewHolder h, RecyclerView.ViewHolder t) { return false; }
            // ItemTouchHelper reads this value as a fraction of the row width, so 10 means ten
            // times the width. A release never counts as a completed swipe.
            @Override public float getSwipeThreshold(RecyclerView.ViewHolder vh) { return 10f; }           // 阈值远超行宽，松手不会把条目整个滑出
            @Override public float getSwipeEscapeVelocity(float dv) { return 100000f; }                     // 甩动也不会触发滑出
            // Reached only if a swipe somehow completes. It puts the row back in the closed state
            // so the item is never left dismissed.
            @Override public void onSwiped(RecyclerView.ViewHolder vh, int dir) {
                if (!(vh instanceof ConversationAdapter.VH)) return;
                ConversationAdapter.VH row = (ConversationAdapter.VH) vh;
                row.content.setTranslationX(0);   // 最终位置由我们用 translationX 控制
                row.swipeOpen = false;
            }
            @Override public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView r, @NonNull RecyclerView.ViewHolder vh,
                    float dX, float dY, int actionState, boolean isActive) {
                if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE || !(vh instanceof ConversationAdapter.VH)) {
                    super.onChildDraw(c, r, vh, dX, dY, actionState, isActive);
                    return;
                }
                ConversationAdapter.VH row = (ConversationAdapter.VH) vh;
                float w = Ui.dp(requireContext(), ACTION_W_DP);  // 两个按钮总宽
                if (isActive) {
                    // 跟手：可往左拖到 -w，往右最多回到 0
                    float tx = Math.max(-w, Math.min(0, dX));
                    row.content.setTranslationX(tx);
                    // 拖过一半就视为展开，方便抬手时定格在按钮处
                    row.swipeOpen = tx < -w / 2f;
                    // Runs on every drag frame, so starting to drag one row folds any other open
                    // row back.
                    closeOtherRows(row);
                } else {
                    // After the finger lifts, ItemTouchHelper keeps calling this with isActive
                    // false. The row is pinned at fully open or fully closed instead of following
                    // the return animation.
                    row.content.setTranslationX(row.swipeOpen ? -w : 0);
                }
            }
        };
        new ItemTouchHelper(swipeCb).attachToRecyclerView(list);
        refresh.addView(list);
        root.addView(refresh, new LinearLayout.LayoutParams(-1, 0, 1));

        // 空态占位
        emptyView = Ui.text(requireContext(), "暂无会话", 14, Color.parseColor("#AAAAAA"));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        // emptyView starts GONE, so the list takes all the space. When load() shows the
        // placeholder, the list and the placeholder split the remaining height.
        root.addView(emptyView, new LinearLayout.LayoutParams(-1, 0, 1));

        // The spinner started by the pull gesture is stopped inside load()'s response callback.
        refresh.setOnRefreshListener(this::load);
        return root;
    }

    @Override public void onResume() {
        super.onResume();
        // Loads every time the page becomes visible. The event listener and the timer below exist
        // only between onResume and onPause.
        load();
        EventBus.register(eventListener);
        // Clearing first keeps repeated resumes from stacking several timer chains.
        refreshHandler.removeCallbacks(refreshTask);
        refreshHandler.postDelayed(refreshTask, 40000);
    }

    @Override public void onPause() {
        super.onPause();
        EventBus.unregister(eventListener);
        refreshHandler.removeCallbacks(refreshTask);
    }

    private void showPopupMenu(View anchor) {
        // Items carry no ids and are told apart by title text. Anything other than the group item
        // opens SearchUserActivity.
        PopupMenu menu = new PopupMenu(requireContext(), anchor);
        menu.getMenu().add("发起群聊");
        menu.getMenu().add("添加好友");
        menu.setOnMenuItemClickListener(item -> {
            if (item.getTitle().toString().equals("发起群聊")) showCreateGroupDialog();
            else startActivity(new Intent(getActivity(), SearchUserActivity.class));
            return true;
        });
        menu.show();
    }

    private void showCreateGroupDialog() {
        FragmentActivity act = requireActivity();
        LinearLayout lay = Ui.v(act);
        EditText etName = Ui.formField(act, lay, "群名称", "例如 老友记", false);
        // creating[0] 防止重复提交；建群成功后手动关闭对话框。
        final Dialog[] holder = new Dialog[1];
        final boolean[] creating = {false};
        holder[0] = Ui.dialogGuarded(act, "创建群聊", lay, "取消", null, "创建", () -> {
            String name = etName.getText().toString().trim();
            if (name.isEmpty()) { ToastUtil.show(act, "请先填群名称"); return false; }
            // creating is cleared in the response callback on success and on failure, so a failed
            // request can be retried from the same dialog.
            if (creating[0]) return false;
            creating[0] = true;
            JSONObject json = new JSONObject();
            try { json.put("name", name); } catch (Exception ignored) {}
            ApiClient.post("group/create", json, Prefs.getToken(), (code, msg, data) -> {
                creating[0] = false;
                if (code != 0) { ToastUtil.show(act, msg); return; }
                ToastUtil.show(act, "建群成功");
                Dialog d = holder[0];
                if (d != null) d.dismiss();
                // optInt yields 0 when the response has no group_id.
                int gid = data.optInt("group_id");
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                // Chat type 2 is the value onBindViewHolder and load() treat as a group
                // conversation.
                intent.putExtra("chat_type", 2);
                intent.putExtra("target_id", gid);
                intent.putExtra("name", name);
                startActivity(intent);
            });
            return false;
        });
    }

    /** 顶部栏：拉一次 config/init 取应用标题。
     *  成功一次后就不再重复拉；失败则允许后续重新触发。 */
    private boolean configLoaded = false;
    private void loadAppTitleIfNeeded() {
        if (configLoaded) return;
        configLoaded = true;  // 占位，叠加并发请求不会重复拉取
        ApiClient.get("config/init", null, Prefs.getToken(), (code, msg, data) -> {
            if (code != 0 || data == null) { configLoaded = false; return; }  // 失败回退，下次重试
            String t = data.optString("app_title", "");
            // An empty or missing title keeps the default text, and configLoaded stays true, so no
            // further fetch is made.
            if (!t.isEmpty() && topTitle != null) topTitle.setText(t);
        });
    }

    private void load() {
        loadAppTitleIfNeeded();
        // 请求序号：每次调用 +1，回调里只采纳最新的。
        final int seq = ++loadSeq;
        ApiClient.get("conversation/list", null, Prefs.getToken(), (code, msg, data) -> {
            // Cleared before the sequence check so that even a stale or failed response stops the
            // pull-to-refresh spinner.
            refresh.setRefreshing(false);
            if (seq != loadSeq) return;
            // A failed request leaves the previous list on screen and shows no message.
            if (code != 0 || data == null) return;
            JSONArray arr = data.optJSONArray("conversations");
            conversations.clear();
            int unreadTotal = 0;
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.optJSONObject(i);
                    if (item != null) conversations.add(item);
                    // Null entries are skipped and add nothing to the total. Entries with unread 3
                    // and 2 give a total of 5.
                    unreadTotal += (item != null ? item.optInt("unread", 0) : 0);
                }
            }
            // Full rebind. Every visible row runs onBindViewHolder again, which also folds back
            // any row left swiped open.
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
            // 同步免打扰会话集合
            Set<String> muted = new HashSet<>();
            for (JSONObject c : conversations) {
                // Only muted == 1 counts. The key combines chat_type and target_id through
                // AppState.key.
                if (c.optInt("muted", 0) == 1) muted.add(AppState.key(c.optInt("chat_type"), c.optInt("target_id")));
            }
            // The set is rebuilt from scratch each time, so a conversation that is no longer muted
            // drops out of both stores.
            AppState.setAllMuted(muted);
            Prefs.setMutedKeys(muted);
            // 推送未读总数
            JSONObject payload = new JSONObject();
            try { payload.put("total", unreadTotal); } catch (Exception ignored) {}
            // Sent after every accepted load, including an empty list, where the total is 0.
            EventBus.post("unread", payload);
        });
    }

    /** 关闭除 keep 外其它所有 swipe 项：任意时刻只留一个打开的行。 */
    private void closeOtherRows(ConversationAdapter.VH keep) {
        // Only rows currently attached to the RecyclerView are checked. Recycled holders are reset
        // when they are bound again.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            if (h instanceof ConversationAdapter.VH && h != keep) {
                ConversationAdapter.VH o = (ConversationAdapter.VH) h;
                if (o.swipeOpen) {
                    o.swipeOpen = false;
                    o.content.animate().translationX(0).setDuration(120).start();
                }
            }
        }
    }

    /** 收回某一行的滑动状态。可传 null（长按菜单的删除路径没有对应行）。 */
    private void closeRow(ConversationAdapter.VH row) {
        // Used by the delete dialog, where row is null when the request came from the long-press
        // menu.
        if (row == null) return;
        row.swipeOpen = false;
        row.content.animate().translationX(0).setDuration(120).start();
    }

    /** 长按菜单：置顶 / 取消置顶、删除该聊天。 */
    private void showConversationMenu(JSONObject c) {
        // Read once when the sheet opens, from the conversation object bound at that time.
        boolean isTop = c.optInt("is_top") == 1;
        Ui.actionSheet(requireActivity(), null,
                new String[]{ isTop ? "取消置顶" : "置顶该聊天", "删除该聊天" },
                new int[]{ Color.parseColor("#333333"), Color.parseColor("#ED4014") },
                which -> {
                    if (which == 0) toggleTop(c);
                    else if (which == 1) confirmDeleteConversation(c, null);
                });
    }

    /**
     * Sends the opposite of the current is_top. The toast also reads the old value, so its text
     * matches the action just taken.
     */
    private void toggleTop(JSONObject c) {
        JSONObject p = new JSONObject();
        try { p.put("chat_type", c.optInt("chat_type")); p.put("target_id", c.optInt("target_id"));
              p.put("top", c.optInt("is_top") == 1 ? 0 : 1); } catch (Exception ignored) {}
        ApiClient.post("conversation/top", p, Prefs.getToken(), (code, msg, data) -> {
            // The response may arrive after the fragment has detached. requireContext() would
            // throw then, so the callback stops here.
            if (getContext() == null) return;   // 已离开（fragment 已脱离）
            if (code == 0) { ToastUtil.show(requireContext(), c.optInt("is_top") == 1 ? "已取消置顶" : "已置顶"); load(); }
            else ToastUtil.show(requireContext(), msg);
        });
    }

    /**
     * Only removes the conversation from the list. On success the reload rebinds rows, which also
     * closes the swiped row.
     */
    private void confirmDeleteConversation(JSONObject c, ConversationAdapter.VH row) {
        new AlertDialog.Builder(requireContext())
                .setTitle("删除会话")
                .setMessage("将把该会话从列表中移除，聊天记录仍会保留。确定？")
                .setPositiveButton("删除", (d, w) -> {
                    JSONObject p = new JSONObject();
                    try { p.put("chat_type", c.optInt("chat_type")); p.put("target_id", c.optInt("target_id")); } catch (Exception ignored) {}
                    ApiClient.post("conversation/delete", p, Prefs.getToken(), (code, msg, data) -> {
                        if (getContext() == null) return;
                        if (code == 0) { ToastUtil.show(requireContext(), "已删除"); load(); }
                        else { ToastUtil.show(requireContext(), msg); closeRow(row); }   // 失败就把滑开的项收回去
                    });
                })
                .setNegativeButton("取消", (d, w) -> closeRow(row))
                .show();
    }

    class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.VH> {

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // 用 FrameLayout 包两层：底层是右侧操作按钮容器（跟随行被滑开时才显露）；上层是实际会话行（滑动时平移）。
            FrameLayout host = new FrameLayout(requireContext());
            host.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));

            // 右侧操作按钮容器
            LinearLayout actions = Ui.h(requireContext());
            actions.setGravity(Gravity.END);
            // Each button gets half of ACTION_W_DP, which is 64 dp, so together they span exactly
            // the distance a row can be dragged.
            int half = Ui.dp(requireContext(), ACTION_W_DP/2);
            TextView pin = Ui.text(requireContext(), "置顶", 14, Color.WHITE);
            pin.setGravity(Gravity.CENTER);
            pin.setBackgroundColor(Color.parseColor("#A6A6A6"));
            actions.addView(pin, new LinearLayout.LayoutParams(half, -1));
            TextView del = Ui.text(requireContext(), "删除", 14, Color.WHITE);
            del.setGravity(Gravity.CENTER);
            del.setBackgroundColor(Color.parseColor("#FA5151"));
            actions.addView(del, new LinearLayout.LayoutParams(half, -1));
            // Anchored to the right edge at wrap-content width. The buttons sit under the right
            // end of the row.
            host.addView(actions, new FrameLayout.LayoutParams(-2, -1, Gravity.END));

            // 可滑部分：vRoot 内容（跟 content 一起平移）
            LinearLayout vRoot = Ui.v(requireContext());
            vRoot.setBackgroundColor(Color.WHITE);

            LinearLayout row = Ui.h(requireContext());
            row.setPadding(Ui.dp(requireContext(), 14), Ui.dp(requireContext(), 12), Ui.dp(requireContext(), 14), Ui.dp(requireContext(), 12));
            row.setBackgroundColor(Color.WHITE);
            // Fixed 72 dp height, so both the button layer and the sliding layer match the row.
            row.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(requireContext(), 72)));

            ImageView avatar = Ui.circleImg(requireContext(), 44);
            row.addView(avatar);
            LinearLayout mid = Ui.v(requireContext());
            mid.setPadding(Ui.dp(requireContext(), 12), 0, 0, 0);
            // 名字行：名字 + 老板标签 同一行。绑定时按 is_boss 字段决定是否可见。
            LinearLayout nameRow = Ui.h(requireContext());
            TextView name = Ui.text(requireContext(), "", 16, Color.parseColor("#333333"));
            name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
            // 名字别无限长，留点空间给老板徽章 / 时间；用 maxWidth 约束而不是 weight，名字短时徽章紧贴。
            int nameMaxPx = Math.max(Ui.dp(requireContext(), 96), getResources().getDisplayMetrics().widthPixels - Ui.dp(requireContext(), 150));
            name.setMaxWidth(nameMaxPx);
            nameRow.addView(name, new LinearLayout.LayoutParams(-2, -2));
            TextView bossBadge = Ui.tag(requireContext(), "老板", Color.parseColor("#2D8CF0"));
            LinearLayout.LayoutParams bossLp = new LinearLayout.LayoutParams(-2, -2);
            bossLp.leftMargin = Ui.dp(requireContext(), 5);
            bossBadge.setVisibility(View.GONE);
            nameRow.addView(bossBadge, bossLp);
            TextView last = Ui.text(requireContext(), "", 13, Color.parseColor("#999999"));
            last.setSingleLine(true); last.setEllipsize(TextUtils.TruncateAt.END);
            mid.addView(nameRow);
            mid.addView(last);
            row.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout right = Ui.v(requireContext());
            right.setGravity(Gravity.END);
            TextView time = Ui.text(requireContext(), "", 11, Color.parseColor("#BBBBBB"));
            time.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            TextView badge = Ui.unreadBadge(requireContext(), 1);
            badge.setVisibility(View.GONE);
            right.addView(time);
            right.addView(badge);
            row.addView(right);
            vRoot.addView(row);

            View divider = new View(requireContext());
            divider.setBackgroundColor(Color.parseColor("#E5E5E5"));
            LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(-1, 1);
            dl.leftMargin = Ui.dp(requireContext(), 76);
            vRoot.addView(divider, dl);

            // Added after the button container, so the white content layer draws on top and hides
            // the buttons until it is translated left.
            host.addView(vRoot, new FrameLayout.LayoutParams(-1, -1));

            // host is the item view. vRoot is passed as content, the layer that the swipe callback
            // moves.
            return new VH(host, vRoot, row, pin, del, avatar, name, last, time, badge, bossBadge);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            JSONObject c = conversations.get(position);
            String name = c.optString("name"), avatar = c.optString("avatar");
            int unread = c.optInt("unread");
            int lastType = c.optInt("last_type"); String lastContent = c.optString("last_content");
            String ts = c.optString("last_time");

            h.name.setText(name);
            // 老板标记：is_boss 且 boss_id 有效时显示，点击进入老板详情
            int bossId = c.optInt("boss_id", 0);
            // The badge needs both the is_boss flag and a positive boss_id. A row with is_boss but
            // no id shows no badge.
            boolean isBossRow = c.optBoolean("is_boss", false) && bossId > 0;
            if (isBossRow) {
                h.bossTag.setVisibility(View.VISIBLE);
                // The listener is replaced on every bind, so a recycled row never opens the
                // previous conversation's boss.
                h.bossTag.setOnClickListener(vv ->
                        BossDetailActivity.open(requireContext(), bossId));
            } else {
                h.bossTag.setVisibility(View.GONE);
                h.bossTag.setOnClickListener(null);
            }
            if (!avatar.isEmpty()) {
                Glide.with(requireContext()).load(Api.img(avatar)).circleCrop().into(h.avatar);
            } else if (c.optInt("chat_type") == 2) {
                // 群会话没头像时用默认群头像
                Ui.setGroupAvatar(h.avatar, 44);
            } else {
                // Cleared so a recycled row does not keep the previous conversation's avatar.
                h.avatar.setImageDrawable(null);
            }

            // 按最后一条消息类型生成预览文字
            String preview = "";
            // Types 1 and 6 show the content passed through AesUtil.decrypt. Any type not listed
            // leaves the preview empty.
            switch (lastType) {
                case 1: preview = AesUtil.decrypt(lastContent); break;
                case 2: preview = "[图片]"; break;
                case 3: preview = "[语音]"; break;
                case 4: preview = "[文件]"; break;
                case 5: preview = "[表情]"; break;
                case 6: preview = AesUtil.decrypt(lastContent); break;
                case 7: preview = "[下单记录]"; break;
                // Type 8 content is decrypted and then parsed as a JSON card whose text field
                // becomes the preview.
                case 8: preview = eventCardText(AesUtil.decrypt(lastContent)); break;
            }
            // 群消息：最后发送者是自己时加「我: 」前缀
            String prefix = "";
            // The prefix applies only to group chats with a known sender. One-to-one chats never
            // get it.
            if (c.optInt("last_sender") != 0 && c.optInt("chat_type") == 2) {
                if (c.optInt("last_sender") == Prefs.getUid()) prefix = "我: ";
            }
            h.last.setText(prefix + preview);
            h.time.setText(TimeUtil.friendly(ts));
            Ui.setUnread(h.badge, unread);

            // 复用的行恢复未滑开状态
            h.content.setTranslationX(0);
            h.swipeOpen = false;

            h.row.setOnClickListener(v -> {
                if (h.swipeOpen) { closeRow(h); return; }   // 滑动打开时点按是关闭而不进聊天
                int ct = c.optInt("chat_type"), tid = c.optInt("target_id");
                // The pair chat_type 1 and target_id 1 opens SystemNoticeActivity instead of a
                // chat.
                if (ct == 1 && tid == 1) {    // 系统通知
                    startActivity(new Intent(getActivity(), SystemNoticeActivity.class));
                } else {
                    Intent i = new Intent(getActivity(), ChatActivity.class);
                    i.putExtra("chat_type", ct);
                    i.putExtra("target_id", tid);
                    i.putExtra("name", name);
                    i.putExtra("avatar", avatar);
                    startActivity(i);
                }
            });
            // 长按弹出置顶/删除菜单
            h.row.setOnLongClickListener(v -> { showConversationMenu(c); return true; });
            // Button text follows the same is_top value that toggleTop inverts.
            h.pinBtn.setText(c.optInt("is_top") == 1 ? "取消置顶" : "置顶");
            h.pinBtn.setOnClickListener(v -> toggleTop(c));
            // The holder is passed so that cancelling or failing the delete can fold this row
            // back.
            h.delBtn.setOnClickListener(v -> confirmDeleteConversation(c, h));
        }

        /**
         * Falls back to the generic label for invalid JSON, an empty text field or the literal
         * text "null". For example, {"text":""} shows [订单通知].
         */
        private String eventCardText(String cardJson) {
            try {
                JSONObject o = new JSONObject(cardJson);
                String t = o.optString("text", "");
                return t.isEmpty() || "null".equals(t) ? "[订单通知]" : t;
            } catch (Exception e) { return "[订单通知]"; }
        }

        @Override
        public int getItemCount() { return conversations.size(); }

        /**
         * Caches the row's views for rebinding. swipeOpen is per-holder state, written by the
         * swipe callback and closeOtherRows and reset on every bind.
         */
        class VH extends RecyclerView.ViewHolder {
            View content, row;     // content 是滑动的卡片层（整个白色可拖区），row 是会话信息区（给 click/长按用）
            TextView pinBtn, delBtn;
            ImageView avatar; TextView name, last, time, badge, bossTag;
            boolean swipeOpen;     // 是否处于左滑展开状态
            VH(@NonNull View itemView, View content, View row, TextView pinBtn, TextView delBtn,
                   ImageView avatar, TextView name, TextView last, TextView time, TextView badge, TextView bossTag) {
                super(itemView);
                this.content = content; this.row = row;
                this.pinBtn = pinBtn; this.delBtn = delBtn;
                this.avatar = avatar; this.name = name; this.last = last; this.time = time; this.badge = badge;
                this.bossTag = bossTag;
            }
        }
    }
}

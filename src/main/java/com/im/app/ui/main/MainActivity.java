/*
 * Hosts the four main tabs in one FrameLayout, showing one fragment at a time. switchTab hides the
 * other tabs and caps them at STARTED, so returning to a tab takes it back to RESUMED and reruns
 * its onResume. For the whole activity lifetime it listens for "unread" events to update the
 * messages-tab badge and the launcher badge. On creation it also starts the message service
 * through WsBoot and loads config/init into ServerSettings.
 */
package com.im.app.ui.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.im.app.net.ApiClient;
import com.im.app.net.EventBus;
import com.im.app.ui.contacts.GroupListActivity;
import com.im.app.ui.contacts.NewFriendActivity;
import com.im.app.util.BadgeUtil;
import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;
import com.im.app.util.Ui;
import com.im.app.util.WsBoot;

/**
 * 主页：上面 fragment 容器，下面四个 tab（消息 / 通讯录 / 动态 / 我）。
 * 切 tab 时只显示当前 fragment，切回来的 fragment 会重新走 onResume 刷新。
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The labels also serve as fragment tags. They match pages and tabs by index.
     */
    private static final String[] TABS = {"消息", "通讯录", "动态", "我"};
    /**
     * New instances are built with every activity instance. After recreation, onCreate swaps in
     * the fragments the system restored.
     */
    private final Fragment[] pages = {new MessageFragment(), new ContactsFragment(), new MomentFragment(), new MeFragment()};
    private final TextView[] tabs = new TextView[TABS.length];
    private TextView badge;
    /**
     * Starting at -1 keeps the first switchTab(0) from being skipped as a no-op.
     */
    private int current = -1;

    // 未读总数（MessageFragment / SystemNoticeActivity 发出 {"total": n}）：消息 tab 角标 + 桌面角标
    private final EventBus.Listener unreadListener = (event, data) -> {
        // Other event types share the bus and are ignored here.
        if (!"unread".equals(event) || data == null) return;
        // A missing total counts as 0 and is passed on like any other count.
        int total = data.optInt("total", 0);
        Ui.setUnread(badge, total);
        BadgeUtil.setCount(this, total);
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.WHITE);
        FrameLayout container = new FrameLayout(this);
        // The container gets a fixed id, which restored fragments need in order to re-attach to it
        // after recreation.
        container.setId(android.R.id.tabcontent);
        root.addView(container, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(Ui.line(this, 1));

        LinearLayout bar = Ui.h(this);
        for (int i = 0; i < TABS.length; i++) {
            final int idx = i;
            FrameLayout cell = new FrameLayout(this);
            tabs[i] = Ui.text(this, TABS[i], 14, Color.parseColor("#999999"));
            tabs[i].setGravity(Gravity.CENTER);
            tabs[i].setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
            cell.addView(tabs[i], new FrameLayout.LayoutParams(-1, -2));
            // Only the messages tab has a badge. It stays hidden until the first unread event.
            if (i == 0) {
                badge = Ui.unreadBadge(this, 1);
                badge.setVisibility(View.GONE);
                FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                bp.leftMargin = Ui.dp(this, 36);
                bp.topMargin = Ui.dp(this, 4);
                cell.addView(badge, bp);
            }
            cell.setOnClickListener(v -> switchTab(idx));
            bar.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        }
        root.addView(bar);
        setContentView(root);
        // 重建（如旋转）时系统已恢复原来的 fragment：接着用它们，不再叠一份新的
        for (int i = 0; state != null && i < TABS.length; i++) {
            Fragment old = getSupportFragmentManager().findFragmentByTag(TABS[i]);
            if (old != null) pages[i] = old;
        }
        // Always opens on the messages tab, recreation included.
        switchTab(0);

        // 在 onCreate 注册到 onDestroy：其它 tab 显示时、或本页在后台（系统公告页）时角标也要跟着变
        EventBus.register(unreadListener);
        // 已登录直达本页的路径没有启动过消息服务
        WsBoot.start(this);
        // Failures are ignored; only a successful reply reaches ServerSettings.absorb.
        ApiClient.get("config/init", null, Prefs.getToken(), (code, msg, data) -> {
            if (code == 0 && data != null) ServerSettings.absorb(data);
        });
    }

    @Override protected void onDestroy() {
        // The bus keeps a reference to the listener, and the listener captures this activity, so
        // it must be removed here.
        EventBus.unregister(unreadListener);
        super.onDestroy();
    }

    private void switchTab(int idx) {
        // Tapping the tab that is already shown does nothing.
        if (idx == current) return;
        current = idx;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(Color.parseColor(i == idx ? "#07C160" : "#999999"));
        }
        // 四个 fragment 一直挂着（晚回来的请求回调不会落在已摘下的 fragment 上），只显示当前的；
        // 隐藏的封顶 STARTED，切回来时重新走 onResume 刷新
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        for (Fragment f : pages) {
            // Only fragments already added can be hidden; tabs never opened have not been added
            // yet.
            if (f.isAdded() && f != pages[idx]) t.hide(f).setMaxLifecycle(f, Lifecycle.State.STARTED);
        }
        // A fragment is added on its first visit, tagged with its label so onCreate can find it
        // after recreation.
        if (!pages[idx].isAdded()) t.add(android.R.id.tabcontent, pages[idx], TABS[idx]);
        // commit is asynchronous, so the change is applied on a later pass of the main thread, not
        // during this call.
        t.show(pages[idx]).setMaxLifecycle(pages[idx], Lifecycle.State.RESUMED).commit();
    }

    /** 通讯录 tab：新的朋友、群聊两个入口。 */
    public static class ContactsFragment extends Fragment {
        @Nullable @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle saved) {
            LinearLayout root = Ui.v(requireContext());
            root.setBackgroundColor(Color.parseColor("#EDEDED"));
            root.addView(Ui.header(requireContext(), "通讯录", null));
            LinearLayout g = Ui.v(requireContext());
            g.setBackgroundColor(Color.WHITE);
            g.addView(Ui.cell(requireContext(), "新的朋友", arrow(),
                    v -> startActivity(new Intent(getActivity(), NewFriendActivity.class))));
            g.addView(Ui.line(requireContext(), 1));
            g.addView(Ui.cell(requireContext(), "群聊", arrow(),
                    v -> startActivity(new Intent(getActivity(), GroupListActivity.class))));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
            p.topMargin = Ui.dp(requireContext(), 10);
            root.addView(g, p);
            return root;
        }

        /**
         * Plain ">" text used as the trailing view of each contacts cell.
         */
        private View arrow() {
            return Ui.text(requireContext(), ">", 15, Color.parseColor("#CCCCCC"));
        }
    }
}

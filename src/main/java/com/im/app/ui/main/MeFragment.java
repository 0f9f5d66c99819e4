/*
 * Builds the "me" tab as one scrollable column: a profile header, a lottery summary group, a boss
 * group that starts hidden, menu groups that launch other screens, and a logout button.
 * onCreateView builds every view once and keeps the ones that change in fields. On each resume,
 * onResume sends four requests whose callbacks fill those fields, so coming back to the tab
 * refreshes the profile, wallet balance, lottery summaries and boss entries. loadLotterySummary
 * and loadMyBoss share sellRow: the summary callback writes its text, but only the boss callback
 * makes it visible. A new avatar goes from the picker activity (request code 100) to a profile
 * update post and then a profile reload.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.im.app.net.ApiClient;
import com.im.app.service.WsService;
import com.im.app.ui.AvatarPickerActivity;
import com.im.app.ui.boss.BossDetailActivity;
import com.im.app.ui.boss.MyLotteryActivity;
import com.im.app.ui.login.LoginActivity;
import com.im.app.ui.me.AboutActivity;
import com.im.app.ui.me.ChangePasswordActivity;
import com.im.app.ui.me.HelpActivity;
import com.im.app.ui.me.InviteActivity;
import com.im.app.ui.me.PayPasswordActivity;
import com.im.app.ui.me.PrivacyActivity;
import com.im.app.ui.me.ProfileActivity;
import com.im.app.ui.me.UsdtGuideActivity;
import com.im.app.ui.me.WalletActivity;
import com.im.app.ui.me.WsDiagActivity;
import com.im.app.ui.moment.MyMomentsActivity;
import com.im.app.util.BadgeUtil;
import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import org.json.JSONObject;

public class MeFragment extends Fragment {
    private ImageView ivAvatar;
    /**
     * These views are null until onCreateView runs, which is why the network callbacks check them
     * before use.
     */
    private TextView tvNick, tvId, tvSig, walletBal, buyLine, sellLine, buyLast, sellLast;
    private LinearLayout bossGroup, sellRow;
    /**
     * Zero means no usable boss profile. Only loadMyBoss sets it, and the boss cell ignores taps
     * while it stays zero.
     */
    private int myBossId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root column is not returned directly; it is wrapped in a ScrollView at the end of
        // this method.
        LinearLayout root = Ui.v(requireContext());
        root.setBackgroundColor(Color.parseColor("#EDEDED"));

        // Profile header
        LinearLayout profile = Ui.h(requireContext());
        profile.setBackgroundColor(Color.WHITE);
        profile.setPadding(Ui.dp(requireContext(), 20), Ui.dp(requireContext(), 22), Ui.dp(requireContext(), 20), Ui.dp(requireContext(), 22));
        FrameLayout avatarRing = new FrameLayout(requireContext());
        // The white rounded background with 3dp padding around the 66dp avatar draws a ring. The
        // ring is 66 + 2×3 = 72dp wide, and the 40dp corner radius is more than half of that, so
        // the ring is a full circle.
        avatarRing.setBackground(Ui.round(Color.WHITE, Ui.dp(requireContext(), 40)));
        avatarRing.setPadding(Ui.dp(requireContext(), 3), Ui.dp(requireContext(), 3), Ui.dp(requireContext(), 3), Ui.dp(requireContext(), 3));
        ivAvatar = Ui.circleImg(requireContext(), 66);
        avatarRing.addView(ivAvatar, new FrameLayout.LayoutParams(Ui.dp(requireContext(), 66), Ui.dp(requireContext(), 66)));
        // Request code 100 must match the check in onActivityResult, or the picked avatar is never
        // uploaded.
        avatarRing.setOnClickListener(v -> startActivityForResult(new Intent(getActivity(), AvatarPickerActivity.class), 100));
        profile.addView(avatarRing);
        LinearLayout info = Ui.v(requireContext());
        tvNick = Ui.textBold(requireContext(), "", 19, Color.parseColor("#1A1A1A"));
        tvId = Ui.text(requireContext(), "", 12, Color.parseColor("#999999"));
        tvId.setPadding(0, Ui.dp(requireContext(), 4), 0, 0);
        tvSig = Ui.text(requireContext(), "", 13, Color.parseColor("#888888"));
        tvSig.setPadding(0, Ui.dp(requireContext(), 4), 0, 0);
        info.addView(tvNick);
        info.addView(tvId);
        info.addView(tvSig);
        // Zero width with weight 1 gives the text column all the width left between the avatar and
        // the edit button, which pushes the button to the right edge.
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, -2, 1);
        ip.leftMargin = Ui.dp(requireContext(), 18);
        profile.addView(info, ip);
        // 编辑按钮
        TextView editBtn = Ui.text(requireContext(), "编辑", 14, Color.WHITE);
        editBtn.setGravity(Gravity.CENTER);
        editBtn.setBackground(Ui.round(Color.parseColor("#07C160"), Ui.dp(requireContext(), 18)));
        editBtn.setPadding(Ui.dp(requireContext(), 18), Ui.dp(requireContext(), 7), Ui.dp(requireContext(), 18), Ui.dp(requireContext(), 7));
        editBtn.setOnClickListener(v -> startActivity(new Intent(getActivity(), ProfileActivity.class)));
        profile.addView(editBtn);
        root.addView(profile);

        // 我的彩票（下单 / 收单）
        root.addView(lotteryGroup());

        // 我的老板（仅当我有老板档案时显示）
        bossGroup = menuGroup();
        bossGroup.addView(Ui.cell(requireContext(), "我的老板主页",
                arrow(), v -> { if (myBossId > 0) BossDetailActivity.open(requireContext(), myBossId); }));
        bossGroup.setVisibility(View.GONE);
        root.addView(bossGroup);

        // 第二组
        LinearLayout personalGroup = menuGroup();
        // The balance starts empty and is filled in by loadWallet on every resume.
        walletBal = Ui.text(requireContext(), "", 14, Color.parseColor("#999999"));
        LinearLayout walletRight = Ui.h(requireContext());
        walletRight.setGravity(Gravity.CENTER_VERTICAL);
        walletRight.addView(walletBal);
        // -2 is WRAP_CONTENT, so the arrow keeps its natural size and sits 6dp to the right of the
        // balance.
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-2, -2);
        ap.leftMargin = Ui.dp(requireContext(), 6);
        walletRight.addView(arrow(), ap);
        personalGroup.addView(Ui.cell(requireContext(), "我的钱包", walletRight, v -> startActivity(new Intent(getActivity(), WalletActivity.class))));
        personalGroup.addView(Ui.line(requireContext(), 1));
        personalGroup.addView(Ui.cell(requireContext(), "我的动态", arrow(), v -> startActivity(new Intent(getActivity(), MyMomentsActivity.class))));
        personalGroup.addView(Ui.line(requireContext(), 1));
        personalGroup.addView(Ui.cell(requireContext(), "名片隐私", arrow(), v -> startActivity(new Intent(getActivity(), PrivacyActivity.class))));
        personalGroup.addView(Ui.line(requireContext(), 1));
        personalGroup.addView(Ui.cell(requireContext(), "我的邀请码", arrow(), v -> startActivity(new Intent(getActivity(), InviteActivity.class))));
        personalGroup.addView(Ui.line(requireContext(), 1));
        // 通知与保活：诊断页
        personalGroup.addView(Ui.cell(requireContext(), "通知与保活", arrow(), v -> startActivity(new Intent(getContext(), WsDiagActivity.class))));
        root.addView(personalGroup);

        // 第三组 - 账号安全 白色组
        LinearLayout securityGroup = menuGroup();
        securityGroup.addView(Ui.cell(requireContext(), "修改资料", arrow(), v -> startActivity(new Intent(getActivity(), ProfileActivity.class))));
        securityGroup.addView(Ui.line(requireContext(), 1));
        securityGroup.addView(Ui.cell(requireContext(), "修改密码", arrow(), v -> startActivity(new Intent(getActivity(), ChangePasswordActivity.class))));
        securityGroup.addView(Ui.line(requireContext(), 1));
        securityGroup.addView(Ui.cell(requireContext(), "二级密码", arrow(), v -> startActivity(new Intent(getActivity(), PayPasswordActivity.class))));
        root.addView(securityGroup);

        // 使用说明 + 关于 合并组
        LinearLayout helpGroup = menuGroup();
        helpGroup.addView(Ui.cell(requireContext(), "使用说明", arrow(), v -> startActivity(new Intent(getActivity(), HelpActivity.class))));
        helpGroup.addView(Ui.line(requireContext(), 1));
        helpGroup.addView(Ui.cell(requireContext(), "USDT 使用教程", arrow(), v -> com.im.app.ui.me.UsdtGuideActivity.open(requireContext())));
        helpGroup.addView(Ui.line(requireContext(), 1));
        helpGroup.addView(Ui.cell(requireContext(), "关于", arrow(), v -> AboutActivity.open(requireContext())));
        root.addView(helpGroup);

        // 退出按钮
        TextView logout = Ui.button(requireContext(), "退出登录", Color.parseColor("#ED4014"));
        logout.setOnClickListener(v -> logout());
        // -1 is MATCH_PARENT, so the button fills the width minus its 12dp side margins.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = lp.rightMargin = Ui.dp(requireContext(), 12);
        lp.topMargin = Ui.dp(requireContext(), 16);
        lp.bottomMargin = Ui.dp(requireContext(), 12);
        root.addView(logout, lp);

        // 底部填充
        View filler = new View(requireContext());
        // With setFillViewport(true) below, the root column stretches to at least the screen
        // height, and this weight-1 filler takes the spare space under the logout button.
        root.addView(filler, new LinearLayout.LayoutParams(-1, 0, 1));

        // ScrollView 包裹，小屏幕可滚动
        ScrollView sv = new ScrollView(requireContext());
        sv.setBackgroundColor(Color.parseColor("#EDEDED"));
        sv.setFillViewport(true);
        // WRAP_CONTENT height lets the column grow past the screen, so it scrolls on small
        // displays.
        sv.addView(root, new FrameLayout.LayoutParams(-1, -2));
        return sv;
    }

    @Override
    public void onResume() {
        // Each of the four requests runs on every resume and updates only its own views, so
        // screens opened from this tab show fresh data when the user comes back.
        super.onResume();
        loadProfile();
        loadWallet();
        loadLotterySummary();
        loadMyBoss();
    }

    // 我的老板入口：boss/my 返回 id>0 才暴露老板相关入口
    private void loadMyBoss() {
        // Only bossGroup is checked, not the context, because this callback touches views and the
        // boss id but nothing that needs a context.
        ApiClient.get("boss/my", null, Prefs.getToken(), (code, msg, data) -> {
            if (bossGroup == null) return;
            // 仅 status=1 才展示，其余情况都隐藏老板相关入口
            if (code == 0 && data != null && !data.isNull("id")
                    && data.optInt("status", 0) == 1) {
                myBossId = data.optInt("id", 0);
                // Even when status is 1, an id of 0 or less keeps both the boss group and the sell
                // row hidden.
                bossGroup.setVisibility(myBossId > 0 ? View.VISIBLE : View.GONE);
                if (sellRow != null) sellRow.setVisibility(myBossId > 0 ? View.VISIBLE : View.GONE);
            } else {
                myBossId = 0;
                bossGroup.setVisibility(View.GONE);
                if (sellRow != null) sellRow.setVisibility(View.GONE);
            }
        });
    }

    /** 我的彩票：两入口（我下的单 / 我的收单），各显示一行状态摘要。 */
    private View lotteryGroup() {
        // Besides building the group, this sets buyLine, buyLast, sellLine, sellLast and sellRow,
        // which the summary and boss callbacks later read.
        LinearLayout g = menuGroup();
        buyLine = Ui.text(requireContext(), "", 13, Color.parseColor("#999999"));
        buyLast = Ui.text(requireContext(), "", 12, Color.parseColor("#AAAAAA"));
        g.addView(lotteryRow("我下的单", buyLine, buyLast,
                v -> MyLotteryActivity.open(requireContext(), "buy")));
        g.addView(Ui.line(requireContext(), 1));
        sellLine = Ui.text(requireContext(), "", 13, Color.parseColor("#999999"));
        sellLast = Ui.text(requireContext(), "", 12, Color.parseColor("#AAAAAA"));
        sellRow = lotteryRow("我的收单", sellLine, sellLast,
                v -> MyLotteryActivity.open(requireContext(), "sell"));
        // Only loadMyBoss makes this row visible, and only when it gets a positive boss id.
        sellRow.setVisibility(View.GONE);  // 默认隐藏，仅老板看得到
        g.addView(sellRow);
        return g;
    }

    /**
     * Builds a clickable row with a title, a summary line and a last-settled line. The row is
     * returned so the caller can keep it and change its visibility.
     */
    private LinearLayout lotteryRow(String title, TextView line, TextView lastLine, android.view.View.OnClickListener click) {
        LinearLayout left = Ui.v(requireContext());
        left.setPadding(Ui.dp(requireContext(), 16), Ui.dp(requireContext(), 13), Ui.dp(requireContext(), 16), Ui.dp(requireContext(), 13));
        left.addView(Ui.text(requireContext(), title, 15, Color.parseColor("#333333")));
        line.setPadding(0, Ui.dp(requireContext(), 4), 0, 0);
        left.addView(line);
        lastLine.setPadding(0, Ui.dp(requireContext(), 2), 0, 0);
        // The last-settled line stays hidden until renderLastSettled finds a settled order to
        // show.
        lastLine.setVisibility(View.GONE);
        left.addView(lastLine);
        LinearLayout row = Ui.h(requireContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2, -2);
        pp.rightMargin = Ui.dp(requireContext(), 16);
        row.addView(arrow(), pp);
        row.setOnClickListener(click);
        return row;
    }

    private void loadWallet() {
        ApiClient.get("wallet/my", null, Prefs.getToken(), (code, msg, data) -> {
            if (code == 0 && data != null && walletBal != null) {
                // When there is no balance key, "0.00" is formatted instead. On failure the
                // previous text stays.
                walletBal.setText(ServerSettings.money(data.optString("balance", "0.00")));
            }
        });
    }

    private void loadLotterySummary() {
        ApiClient.get("lottery/my", null, Prefs.getToken(), (code, msg, data) -> {
            // buyLine is null before the view exists, and getContext() is null once the fragment
            // is detached; either way the response is dropped.
            if (buyLine == null || getContext() == null) return;
            if (code != 0 || data == null) {
                // On failure both summary lines show the unavailable text, while the last-settled
                // lines keep whatever they showed before.
                buyLine.setText("暂不可用");
                if (sellLine != null) sellLine.setText("暂不可用");
                return;
            }
            // 我下的单 = buy 部分；没有 buy 时回退到顶层数据
            JSONObject buy = data.optJSONObject("buy");
            // If the response has no "buy" object, the top-level object itself is read as the
            // buyer summary.
            if (buy == null) buy = data;
            renderLotteryLine(buy, buyLine, false);
            renderLastSettled(buy.optJSONObject("last_settled"), buyLast, false);
            // 我的收单 = sell 部分（sell 为 null 时跳过，可见性由 loadMyBoss 控制）
            JSONObject sell = data.optJSONObject("sell");
            // When "sell" is absent, the seller lines keep their previous text.
            if (sell != null) {
                renderLotteryLine(sell, sellLine, true);
                renderLastSettled(sell.optJSONObject("last_settled"), sellLast, true);
            }
        });
    }

    /** 渲染摘要行：seller=true 视角为收单（待接单/已接未开奖）；false 买家视角（待开奖/待老板接单）。 */
    private void renderLotteryLine(JSONObject o, TextView line, boolean seller) {
        if (line == null) return;
        // optInt returns 0 for missing keys, so an empty object reads as total 0 and takes the
        // empty-state branch.
        int accepted = o.optInt("accepted");
        int pendingAccept = o.optInt("pending_accept");
        int total = o.optInt("total");
        // A total of zero shows the empty-state text whatever the other two counts say.
        if (total == 0) {
            line.setText(seller ? "还没有人向你下单" : "还没有彩票订单");
            line.setTextColor(Color.parseColor("#999999"));
            return;
        }
        if (seller) {
            // 老板视角：pending_accept = 等老板接单；accepted = 老板已接单但未开奖
            StringBuilder sb = new StringBuilder();
            // Example: pending_accept 2 and accepted 3 gives "待接单 2 单 · 已接单待开奖 3 单" in amber. A
            // total of 5 with both counts 0 gives "待接单 0 单" in grey.
            sb.append("待接单 ").append(pendingAccept).append(" 单");
            if (accepted > 0) sb.append(" · 已接单待开奖 ").append(accepted).append(" 单");
            line.setText(sb.toString());
            line.setTextColor(Color.parseColor(pendingAccept > 0 ? "#E8A33D" : "#999999"));
        } else {
            // 买家视角：pending_accept = 等老板接单；accepted = 老板已接单等开奖
            StringBuilder sb = new StringBuilder();
            // Example: accepted 1 and pending_accept 0 gives "待开奖 1 单" in grey. Adding
            // pending_accept 2 appends "· 待老板接单 2 单" and turns the line amber.
            sb.append("待开奖 ").append(accepted).append(" 单");
            if (pendingAccept > 0) sb.append(" · 待老板接单 ").append(pendingAccept).append(" 单");
            line.setText(sb.toString());
            line.setTextColor(Color.parseColor(pendingAccept > 0 ? "#E8A33D" : "#999999"));
        }
    }

    /** 最近结算行：有数据才显示一行 "最近结算 #id · 中奖/未中奖 派彩 X.XX"。 */
    private void renderLastSettled(JSONObject ls, TextView line, boolean seller) {
        if (line == null) return;
        // A missing object or an order_id of 0 or less hides the line, so stale text from an
        // earlier visit is not shown.
        if (ls == null || ls.optInt("order_id") <= 0) {
            line.setVisibility(View.GONE);
            return;
        }
        String result;
        switch (ls.optString("result")) {
            case "win": result = "中奖"; break;
            case "partial": result = "部分中奖"; break;
            case "lose": result = "未中奖"; break;
            // Unknown result codes are shown as they come, and a missing result gives an empty
            // string.
            default: result = ls.optString("result");
        }
        if (seller) result = "买家" + result;  // 收单视角区分
        // Android's optString turns a JSON null into the text "null", which the check below
        // filters out along with an empty payout.
        String payout = ls.optString("payout").trim();
        // Example: order_id 42, result "win", payout "12.5" becomes "最近结算 #42 · 中奖" followed by
        // the payout formatted by ServerSettings.money.
        String text = "最近结算 #" + ls.optInt("order_id") + " · " + result;
        if (!payout.isEmpty() && !"null".equals(payout)) text += " " + ServerSettings.money(payout);
        line.setText(text);
        line.setVisibility(View.VISIBLE);
    }

    private void loadProfile() {
        ApiClient.get("user/profile", null, Prefs.getToken(), (code, msg, data) -> {
            // Dropped once the fragment is detached (e.g. after logout), before caching or drawing.
            if (code == 0 && data != null && getContext() != null) {
                // The raw profile JSON is cached before the header is drawn, so other code reading
                // Prefs sees the same data.
                Prefs.setUserJson(data.toString());
                render(data);
            }
        });
    }

    private void render(JSONObject me) {
        tvNick.setText(me.optString("nickname", "未设置昵称"));
        tvId.setText("ID: " + me.optInt("id"));
        String sig = me.optString("signature", "").trim();
        tvSig.setText(sig.isEmpty() ? "这个人很懒，什么都没写" : sig);
        // The nickname passed here is the text already set above, which may be the fallback
        // placeholder.
        Ui.avatar(ivAvatar, me.optString("avatar"), tvNick.getText().toString(), requireContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three conditions are needed: the avatar request code, a confirmed result, and an
        // intent to read the url from.
        if (requestCode == 100 && resultCode == android.app.Activity.RESULT_OK && data != null) {
            String url = data.getStringExtra("url");
            if (url != null && !url.isEmpty()) {
                JSONObject b = new JSONObject();
                // JSONObject.put declares a checked JSONException, so the call is wrapped even
                // though the key and value are plain strings.
                try { b.put("avatar", url); } catch (Exception ignored) {}
                ApiClient.post("user/profile/update", b, Prefs.getToken(), (c, m, d) -> {
                    // A response that arrives after the fragment is detached is ignored, because
                    // requireContext() would throw.
                    if (getContext() == null) return;
                    if (c == 0) {
                        com.im.app.util.ToastUtil.show(requireContext(), "头像已更新");
                        // On success the profile is fetched again, which refreshes both the cached
                        // JSON and the header avatar.
                        loadProfile();
                    } else {
                        // On failure the server's message is shown as is.
                        com.im.app.util.ToastUtil.show(requireContext(), m);
                    }
                });
            }
        }
    }

    private void logout() {
        // The order is: stop the socket service, clear the badge, clear the stored session, then
        // open login and finish the host activity so Back cannot return to this logged-in screen.
        requireContext().stopService(new Intent(requireContext(), WsService.class));
        BadgeUtil.clear(requireContext());
        Prefs.logout();
        startActivity(new Intent(requireContext(), LoginActivity.class));
        requireActivity().finish();
    }

    private View arrow() {
        // A new view is returned on each call because one view can have only one parent, and every
        // row needs its own arrow.
        return Ui.text(requireContext(), ">", 15, Color.parseColor("#CCCCCC"));
    }

    private LinearLayout menuGroup() {
        LinearLayout g = Ui.v(requireContext());
        g.setBackground(Ui.round(Color.WHITE, Ui.dp(requireContext(), 12)));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.leftMargin = p.rightMargin = Ui.dp(requireContext(), 12);
        p.topMargin = Ui.dp(requireContext(), 12);
        // The group sets its own layout params, so root.addView(group) without params uses these
        // 12dp margins.
        g.setLayoutParams(p);
        return g;
    }
}

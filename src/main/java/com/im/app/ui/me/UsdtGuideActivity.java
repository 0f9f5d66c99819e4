/*
 * Builds a scrolling tutorial screen about using USDT, with buttons that lead to the recharge and
 * withdrawal screens. onCreate stacks a header, then either server-supplied content blocks or a
 * built-in set of text cards, then the recharge and withdraw buttons and a legal notice, all
 * inside one ScrollView. Image and video blocks load their media through Api.img. Every VideoView
 * created is kept in videoViews, so onPause can pause the ones that are playing and onDestroy can
 * stop them all before the list is cleared.
 */
package com.im.app.ui.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.im.app.net.Api;
import com.im.app.util.ServerSettings;
import com.im.app.util.Ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsdtGuideActivity extends AppCompatActivity {

    public static void open(Context c){c.startActivity(new Intent(c, UsdtGuideActivity.class));}

    /**
     * Holds each VideoView built by addVideoCard so the lifecycle methods can reach them; it is
     * filled only while onCreate builds the page and emptied in onDestroy.
     */
    private final List<VideoView> videoViews = new ArrayList<>();

    @Override protected void onPause(){super.onPause();
        // Only views that are currently playing are paused. Nothing here resumes playback
        // afterwards, so the user restarts it from the control bar.
        for(VideoView v:videoViews) if(v.isPlaying()) v.pause();}
    @Override protected void onDestroy(){
        // Each stopPlayback call is wrapped on its own, so a failure on one view does not keep the
        // rest from being stopped; the list is cleared before super.onDestroy.
        for(VideoView v:videoViews) try{v.stopPlayback();}catch(Throwable ignore){}
        videoViews.clear(); super.onDestroy();}

    @Override protected void onCreate(Bundle b){super.onCreate(b);
        LinearLayout root=Ui.v(this); root.setBackgroundColor(Color.parseColor("#F5F6F7"));
        root.addView(Ui.header(this,"USDT 使用教程",v->finish()));
        LinearLayout wrap=Ui.v(this); wrap.setPadding(0,Ui.dp(this,2),0,Ui.dp(this,14));

        // A non-empty array from server settings replaces all the built-in cards, and an empty one
        // falls back to renderDefault. The entry buttons and legal notice below are added in both
        // cases.
        JSONArray blocks = ServerSettings.usdtGuideBlocks();
        if(blocks.length() > 0) renderBlocks(wrap, blocks);
        else renderDefault(wrap);

        // ========== 充值 / 提现 入口 ==========
        LinearLayout entry=Ui.card(this,10);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; every card uses the same 10dp side and top
        // margins, so the cards line up.
        LinearLayout.LayoutParams ep=new LinearLayout.LayoutParams(-1,-2);
        ep.leftMargin=Ui.dp(this,10);ep.rightMargin=Ui.dp(this,10);ep.topMargin=Ui.dp(this,10);
        entry.setLayoutParams(ep); entry.setPadding(Ui.dp(this,12),Ui.dp(this,12),Ui.dp(this,12),Ui.dp(this,12));
        // 去充值 / 去提现 — 跳到对应功能页
        TextView chargeBtn = Ui.button(this,"去充值", 0xFF07C160);
        // Both buttons open their screen on top of this one without finishing it, so back returns
        // to the guide.
        chargeBtn.setOnClickListener(v -> startActivity(new Intent(this, RechargeActivity.class)));
        LinearLayout btnRow = Ui.h(this);
        // Width 0 with weight 1 on both buttons splits the row evenly, and the withdraw button's
        // 10dp left margin makes the gap between them.
        btnRow.addView(chargeBtn, new LinearLayout.LayoutParams(0,-2,1));
        TextView withdrawBtn = Ui.button(this,"去提现", Color.parseColor("#E8F8EE"));
        withdrawBtn.setTextColor(Color.parseColor("#07C160"));
        withdrawBtn.setOnClickListener(v -> startActivity(new Intent(this, WithdrawActivity.class)));
        LinearLayout.LayoutParams wbp = new LinearLayout.LayoutParams(0,-2,1);
        wbp.leftMargin = Ui.dp(this,10);
        btnRow.addView(withdrawBtn, wbp);
        entry.addView(btnRow);
        wrap.addView(entry);

        // 法律说明
        wrap.addView(Ui.paddedText(this, ServerSettings.legalNotice(),11,Color.parseColor("#BBBBBB"),16,18,16,24));
        // wrap grows with its content inside the ScrollView, while the ScrollView takes weight 1
        // so it fills whatever height the header leaves.
        ScrollView sc=new ScrollView(this); sc.addView(wrap,new LinearLayout.LayoutParams(-1,-2));
        root.addView(sc,new LinearLayout.LayoutParams(-1,-1,1));
        setContentView(root);}

    // ==================== 后台编排版式 ====================

    private void renderBlocks(LinearLayout wrap, JSONArray blocks){
        // Blocks render in array order. Entries that are not objects, have a missing or unknown
        // type, or carry blank text are skipped without error.
        for(int i=0;i<blocks.length();i++){
            JSONObject bl = blocks.optJSONObject(i); if(bl==null) continue;
            String type = bl.optString("type","");
            if("image".equals(type)) addImageCard(wrap, bl.optString("url",""));
            else if("video".equals(type)) addVideoCard(wrap, bl.optString("url",""), bl.optString("title",""));
            else if("text".equals(type)){
                String text = bl.optString("text","");
                if(text.trim().isEmpty()) continue;
                // Paragraphs split on a blank line that may hold whitespace, so "A\n\nB\n \nC"
                // gives three paragraphs, while a single newline stays inside its paragraph.
                String[] paras = text.split("\n\\s*\n");
                card(wrap, bl.optString("title",""), paras);
            }
        }
    }

    private void addImageCard(LinearLayout wrap, String urlPath){
        // A blank URL adds nothing, so a block without a URL leaves no empty card behind.
        if(urlPath==null || urlPath.trim().isEmpty()) return;
        LinearLayout card=Ui.card(this,10);
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2);
        cp.leftMargin=Ui.dp(this,10);cp.rightMargin=Ui.dp(this,10);cp.topMargin=Ui.dp(this,10);
        card.setLayoutParams(cp);
        card.setPadding(Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8));
        ImageView iv=new ImageView(this);
        iv.setAdjustViewBounds(true); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The stored path goes through Api.img before Glide loads it. adjustViewBounds with a
        // wrap_content height lets the image keep its aspect ratio at full card width.
        Glide.with(this).load(Api.img(urlPath)).into(iv);
        card.addView(iv, new LinearLayout.LayoutParams(-1,-2));
        wrap.addView(card);
    }

    private void addVideoCard(LinearLayout wrap, String urlPath, String titleText){
        if(urlPath==null || urlPath.trim().isEmpty()) return;
        LinearLayout card=Ui.card(this,10);
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2);
        cp.leftMargin=Ui.dp(this,10);cp.rightMargin=Ui.dp(this,10);cp.topMargin=Ui.dp(this,10);
        card.setLayoutParams(cp);
        card.setPadding(Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8));
        if(titleText!=null && !titleText.trim().isEmpty()){
            TextView t=Ui.textBold(this, titleText.trim(), 15, Color.parseColor("#333333"));
            t.setPadding(Ui.dp(this,4),Ui.dp(this,4),Ui.dp(this,4),Ui.dp(this,8));
            card.addView(t);
        }
        // VideoView + 系统自带播放控制条
        VideoView vv=new VideoView(this); vv.setBackgroundColor(Color.BLACK);
        // Starts at a fixed 190dp height until the prepared callback knows the video's real size.
        vv.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(this,190)));
        android.widget.MediaController mc=new android.widget.MediaController(this);
        // The MediaController is anchored to this view and shows when the view is tapped, which
        // the hint text below tells the user.
        mc.setAnchorView(vv); vv.setMediaController(mc);
        TextView hint=Ui.text(this, "点一下画面出现播放控制条", 11, Color.parseColor("#999999"));
        hint.setPadding(Ui.dp(this,4),Ui.dp(this,6),Ui.dp(this,4),Ui.dp(this,2));
        vv.setOnPreparedListener(mp -> {
            int vw=mp.getVideoWidth(), vh=mp.getVideoHeight();
            if(vw>0 && vh>0){
                // The available width is the screen width minus 36dp, which is the 10dp margins on
                // each side plus the 8dp card padding on each side (2×10 + 2×8 = 36).
                int maxW = getResources().getDisplayMetrics().widthPixels - Ui.dp(this,36);
                LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)vv.getLayoutParams();
                // Keeps the video's aspect ratio. On a 1080px-wide screen at density 3, 36dp is
                // 108px, so maxW is 972, and a 1920×1080 video gets 972×1080/1920 = 546px. A zero
                // width or height skips this and keeps 190dp.
                lp.height = (int)((float)maxW * vh / vw);
                vv.setLayoutParams(lp);
            }
            // Seeking does not start playback, so nothing plays until the user presses play.
            mp.seekTo(1); // 停在首帧当封面
        });
        vv.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and the inline hint carries the message instead.
            hint.setText("视频加载失败，请稍后再试或联系客服"); return true;});
        // The URI is set only after both listeners are attached, so preparation or failure cannot
        // be reported before they exist.
        vv.setVideoURI(Uri.parse(Api.img(urlPath)));
        // Registered here so that onPause and onDestroy reach it.
        videoViews.add(vv);
        card.addView(vv); card.addView(hint);
        wrap.addView(card);
    }

    // ==================== 默认内置内容（后台未编排时的兜底）====================

    private void renderDefault(LinearLayout wrap){
        // 1 认识 USDT
        card(wrap, "USDT 是什么，为什么用它",
                "USDT 是一种和美元按 1:1 挂钩的数字货币，俗称「U」。1 USDT 基本就等于 1 美元，价格不像比特币那样天天大涨大跌。",
                "【为什么用它 —— 资金安全】它走的是区块链：一笔转账从一个地址直达另一个地址，中间不经过银行，也不受银行营业时间与跨境汇款那几个工作日的限制。钱转出去没有、到了多少，链上有公开记录，平台给你入账时也是拿链上记录核对的（见下面「怎么充值」）。",
                "【平台这边也一样】本平台的一切金额（余额、下注、中奖赔付）都用 " + ServerSettings.unit() + " 计价与结算，收、付、退都是同一种钱 —— 所以账目能逐笔对上，不会出现「充进来是 A、结算是 B」这种说不清的情况。",
                "你在这一页看到的每一个金额，说的都是这种钱 —— 不是人民币，也不是游戏币。",
                "【但最后一道锁在你自己手上】U 一旦转出去就无法撤回，链上没有任何人能替你追回。所以：钱包只从官网或官方应用商店下载；助记词手抄在纸上，不截图、不上网、不给任何人；转之前把地址和链逐字核对一遍。这几条做到了，U 就是安全的。");

        // 2 三个东西别搞混
        card(wrap, "先分清三样东西",
                "① 交易所：用你当地的钱买卖 U 的地方，比如买 U、卖 U。\n② 钱包：你自己收 U、付 U 的地方。它就是你的，别人碰不到。\n③ 平台收款地址：本平台充值页上显示的那个地址，只用来给平台转钱。",
                "这三样的地址【互不相通】：在交易所里点「提现」时填的地址，只能是你自己的钱包地址或者某个平台地址，不能把交易所的账号名填进去。填错地址、选错链，钱就找不回来了。",
                "新手最常见的一步就是在这里绕不出来。看不懂就先问客服，让客服一步一步带你 —— 这比你自己试一次要便宜得多。");

        // 3 钱包装哪个
        card(wrap, "钱包怎么选、怎么下",
                "手机上装一个钱包 App 就够了。选哪个由你自己决定，本平台不指定、也不代理任何钱包。",
                "【只从官网或官方应用商店下载】搜索出来的「XX钱包下载站」「XX钱包中文版」多数是假的：它们给你装的是会偷钱的山寨 App，界面和真的几乎一样。宁可多花十分钟，也不要从别人发的链接、群文件里装。",
                "装完第一次打开会让你抄写一串 【12 个或 24 个助记词】。那是你所有钱的唯一凭证：【手抄在纸上】—— 不要截图、不要存网盘、不要发给任何人。任何向你要助记词的人都是骗子，包括自称客服的人（客服永远不会问你要）。");

        // 4 U 从哪来
        card(wrap, "U 从哪来",
                "两条路：\n① 在你所在地合规的交易所注册，用当地货币直接买 U —— 大多数人的第一条路；\n② 找人买 —— 必须走平台或交易所的担保流程，【不要私下先把钱转给对方】。",
                "买好之后，U 就在你的交易所账户里了。你可以把它提到自己的钱包，也可以按下面的流程直接转到本平台的充值地址。",
                "完整的路走下来就是一句话：\n在交易所买 U →（可选）提到自己的钱包 → 转到本平台充值地址 → 到账后就能下注。\n提现是反过来的同一条路。");

        // 5 怎么充值
        card(wrap, "怎么充值（把钱充进 App）",
                "① 打开「我的钱包」→ 点「充值」；\n② 页面上会显示平台的收款地址，点一下就能复制（有二维码的直接扫码）；\n③ 在你的交易所里选「提现 / 提币」：币种选 USDT，链选【与平台地址同一条链】，地址粘贴平台地址，金额不能低于充值页上写的那个最低数；\n④ 转好后回到充值页，填写金额、上传转账截图（截图不清楚时留一个联系方式），点「提交充值单」。",
                "【充值是人工核对的，不会自动到账】截图交上去之后，客服拿它和链上记录核对，确认收到才会入账。所以提交完请等一会儿，别急着重复提交 —— 待审的充值单最多 5 张，超了会被拒。",
                "【三条铁律，破一条钱就可能找不回来】\n· 链必须匹配：TRC20 的地址只能收 TRC20 的 USDT，ERC20 的只能收 ERC20 的 ——发错链的钱谁也追不回；\n· 只转 USDT：不要往这个地址转比特币、以太坊或别的任何币；\n· 地址后几位要自己核对一遍：复制粘贴也会出错。",
                "拿不准用哪条链、或者不会操作，选「联系客服」那条路 —— 充值页上就有。");

        // 6 怎么提现
        card(wrap, "怎么提现（把钱提出去）",
                "① 打开「我的钱包」→ 点「提现」；\n② 填金额、你要收钱的地址，再选链（TRC20 / ERC20 / BEP20 —— 你那里能选到哪几条，由平台当前的设置决定，没勾的链提交会被明确拒掉，不会偷偷给你换一条）；\n③ 提交后等客服在链上打款；\n④ 打款成功之后，钱才从你的可用余额里扣掉。",
                "【提交提现不会立刻扣钱】这是正常的：客服真的把 U 打出去了，余额才会减少。所以刚提交完看到余额没变，不必重复提交 —— 同一个金额和地址在 5 分钟内重复提交会被当成同一次。待审的提现单最多 3 张。",
                "地址一栏只接受 191 位以内的字母和数字、不能有空格。平台不会替你纠正地址，【转账一旦上链就无法撤回】—— 地址和链都请你逐字核对。",
                "平台不收提现手续费。链上转账本身有网络费，那是链收的，不是平台收的。本平台默认只开 TRC20（波场链）这一条，它的网络费通常也比 ERC20 低得多，但一切以提现页上真正能选到的为准。");

        // 7 新手易错
        card(wrap, "新手最常犯的四个错",
                "① 选错链：把 ERC20 的 U 发到 TRC20 的地址上 —— 钱找不回，谁也帮不了你。\n② 地址少抄或多抄一位：复制粘贴也会出错，转之前把后四位对一遍。\n③ 把助记词或验证码发给「客服」：客服永远不会问你要这两样，要的都是骗子。\n④ 把对方地址填在平台的「备注 / 留言」里：备注不参与转账，填了等于没填，钱不会到对方手上。");

        // 8 常问
        card(wrap, "新手最常问的几个问题",
                "· 充值多久到账？没有固定分钟数：客服核对链上到账记录后入账，遇到排队或截图不清会慢一些。\n· 我不会用交易所，能不能直接给你现金 / 微信？可以走充值页的「联系客服」通道，由客服引导你。\n· USDT 会涨跌吗？它跟着美元走，1 USDT ≈ 1 美元，不像比特币那样波动。\n· 转错地址或转错链了怎么办？链上转账不可撤销，平台无法追回，只能联系客服尽力协助。\n· 提现为什么还要填链？因为同一个地址在不同链上并不通用，选错链同样找不回。");

        // 9 安全
        card(wrap, "安全提醒",
                "平台客服【永远不会】向你索要：交易所账号密码、短信/谷歌验证码、钱包私钥或助记词。任何人（包括自称客服的人）让你把这些发给他，都是骗子。",
                "同样地，任何让你把钱转到「另一个新地址」的说法，都请先在 App 里找客服核实。在链上转出去的钱，没有撤回这一说。");
    }

    // 通用文字卡片：标题 + 若干段落
    private void card(LinearLayout wrap, String title, String... paras){
        // Shared by renderBlocks and renderDefault. The title is added only when it is not blank.
        // The card itself is always added, even if every paragraph turns out blank.
        LinearLayout card=Ui.card(this,10);
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2);
        cp.leftMargin=Ui.dp(this,10);cp.rightMargin=Ui.dp(this,10);cp.topMargin=Ui.dp(this,10);
        card.setLayoutParams(cp);
        card.setPadding(Ui.dp(this,16),Ui.dp(this,14),Ui.dp(this,16),Ui.dp(this,10));
        if(title!=null && !title.trim().isEmpty()){
            TextView t=Ui.textBold(this, title.trim(), 15, Color.parseColor("#333333"));
            t.setPadding(0,0,0,Ui.dp(this,8)); card.addView(t);}
        for(String p:paras){
            // Null or blank paragraphs are skipped and the rest are trimmed, so stray whitespace
            // between blank-line splits adds no empty text views.
            if(p==null || p.trim().isEmpty()) continue;
            TextView tv=Ui.text(this, p.trim(), 13, Color.parseColor("#666666"));
            // Adds 4dp of extra space between lines; the multiplier of 1 keeps the normal line
            // height.
            tv.setLineSpacing(Ui.dp(this,4),1f);
            tv.setPadding(0,0,0,Ui.dp(this,8));
            card.addView(tv,new LinearLayout.LayoutParams(-1,-2));}
        wrap.addView(card);}
}

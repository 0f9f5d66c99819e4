/*
 * Builds a read-only help screen that explains ordering, cutoff, winning rules, odds, settlement,
 * disputes, the wallet, deposits and withdrawals. onCreate stacks a header and a scrollable body
 * in a gray vertical root. It then calls card() once per topic, and each call appends a titled
 * card of fixed paragraphs to the body. No state is kept between calls, and nothing reacts to
 * input except the header's back action.
 */
package com.im.app.ui.me;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.util.Ui;

/**
 * 使用说明 —— 把下单、截止、中奖、结算、判错、钱包、充值、提现这些规则逐条写清楚。
 */
public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#F5F6F7"));
        // The header's click handler calls finish(), so going back simply closes this screen.
        root.addView(Ui.header(this, "使用说明", v -> finish()));

        LinearLayout body = Ui.v(this);
        // Only vertical padding is set here: 2dp above the first card and 14dp below the last one,
        // while horizontal spacing comes from each card's own margins.
        body.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 14));

        // Cards appear in the order these calls run, so reordering the calls reorders the screen.
        card(body, "怎么下单",
                "一次下单只能选一个玩法，可以在这个玩法下同时选多个选项（例如特码选 5 个号码、平肖选 3 个生肖）。",
                "总本金 = 每注金额 × 注数。下单时不会扣任何钱，老板【接单】时才冻结双方的钱：买家押本金，老板押这一单的最高赔付。");

        card(body, "什么时候下不进去",
                "封盘时刻取下面四个来源里【最早】的那一个：",
                "· 各玩法设置的封盘时刻（几点几分）；\n"
                        + "· 当期期次本身的封盘时刻；\n"
                        + "· 老板自己的接单截止时间（不能晚于 21:30）；\n"
                        + "· 【开奖时刻本身】—— 封盘永远不会晚于开奖。",
                "封盘后下单会被拒绝。已经下了、老板还没接的单，到封盘时刻自动作废，一分钱都不扣。");

        card(body, "怎么才算中",
                "特码：开出第 7 个号码（特码）即为中。",
                "正码：开在前 6 个号码（正码）里即为中。",
                "单双：按特码的单双判定。特码开 49 时和局规则尚未确认，这种单不会自动派奖，也不会被结算，会一直停在「已接单」（老板点「立即结算」会看到原因）。",
                "波色：按特码的红 / 蓝 / 绿波色判定。",
                "特肖：按【特码（第 7 个号码）】所属的生肖判定。",
                "平肖：按【前 6 个正码】判定，任意一个正码的生肖命中即为中（不看特码）。",
                "每个老板开通了哪几个玩法、当时的赔率与封盘时刻，以他详情页的「收单信息」和「彩票玩法说明」为准 —— 那里是这位老板当下的真实配置。");

        card(body, "赔率与最高赔付",
                "赔率由老板按「彩种 + 玩法」设置一次，涵盖该玩法下的全部选项（例如特肖、平肖的 12 个生肖共用一个赔率），不按一个选项覆盖多少个号码折算。",
                "一张注单最多能同时中几注，由玩法的判定方式决定：特码、单双、波色、特肖都只判特码一个号码，最多中 1 注；正码、平肖判前 6 个正码，最多同时中 6 注。",
                "所以「最高赔付」= 能同时中奖的那几注里，赔付最大的那几注之和；既不是注数 × 赔率，也不是各注赔付相加。下单确认框里显示的就是这个数，老板接单时被冻结的也是这个数。",
                "中奖只赔中奖那一注的「本金 × 赔率」；未中奖的注，本金不退还。");

        card(body, "钱什么时候到账",
                "开奖数据确认后 3 分钟自动结算，不需要任何人点按钮，谁也挡不住它。",
                "老板也可以点「立即结算」提前结，那只是不等这 3 分钟；开奖数据没确认之前，谁点都结不了。",
                "结算时有三笔钱，【三笔都当场进各自的可用余额】：中奖的赔付划给买家、本金划给老板、老板没中奖的那部分预留退回给老板。到账即可花，没有等待期。");

        card(body, "对结果有异议怎么办",
                "本系统按开奖结果自动结算，没有申诉、没有协商，也没有人工改判。",
                "结算依据是开奖号码本身（服务端交叉核对后才算确认）。开奖确认之前钱一分不动，确认之后 3 分钟自动结清。",
                "【判错即终局】结算完成后，系统里没有任何一处能把已经到账的钱拿回来。这是「不要申诉」这条要求的代价，请你知悉。");

        card(body, "钱包里的两个数是什么意思",
                "可用余额：能花、能下单、老板能用它接单的钱。",
                "冻结：老板的返奖能力，以及未结算订单占用的本金与最高赔付；订单结算或资格变动后自动解冻。");

        card(body, "充值、提现",
                "都在「我的钱包」里提交：充值填转账凭证，提现填收款地址。",
                "两种单子都是客服核对之后钱才动（充值核到账记录、提现核链上打款）；提交本身不加钱也不扣钱，进度在各自页面里查。",
                "USDT 是什么、怎么转、选哪条链：见「我的钱包 → USDT 使用教程」。");

        // Only body goes inside the ScrollView, so the header stays fixed while the cards scroll.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body, new LinearLayout.LayoutParams(-1, -2));
        // Height -1 with weight 1 lets the scroll view fill the space left under the header in the
        // vertical root.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -1, 1));
        setContentView(root);
    }

    /** 一张卡片：标题 + 若干段落，纯展示 */
    private void card(LinearLayout parent, String title, String... lines) {
        LinearLayout card = Ui.card(this, 10);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        // The 10dp side margins inset each card, and the 10dp top margin separates consecutive
        // cards.
        cp.leftMargin = cp.rightMargin = Ui.dp(this, 10);
        cp.topMargin = Ui.dp(this, 10);
        card.setLayoutParams(cp);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 10));

        TextView t = Ui.textBold(this, title, 15, Color.parseColor("#333333"));
        t.setPadding(0, 0, 0, Ui.dp(this, 8));
        card.addView(t);
        // Each vararg becomes its own TextView; text containing \n stays in one view and wraps
        // there, and with no lines the card shows only its title.
        for (String line : lines) {
            TextView tv = Ui.text(this, line, 13, Color.parseColor("#666666"));
            // This adds 4dp of extra spacing between wrapped lines, while the multiplier 1f keeps
            // the normal line height.
            tv.setLineSpacing(Ui.dp(this, 4), 1f);
            tv.setPadding(0, 0, 0, Ui.dp(this, 8));
            card.addView(tv, new LinearLayout.LayoutParams(-1, -2));
        }
        // The card is attached only after all its lines are added, so parent receives it fully
        // built.
        parent.addView(card);
    }
}

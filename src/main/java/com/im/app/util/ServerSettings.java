/*
 * Keeps server-adjustable display settings for the UI. absorb copies any present, non-null fields
 * from a server JSON object into Prefs. The getters read those values back from Prefs, trimmed,
 * and fall back to the DEFAULT_ constants when a stored value is null or blank. absorb only writes
 * and never clears, so fields missing from a later payload keep their earlier stored values.
 * Because of the fallback, the getters return text whether absorb ran or not.
 */
package com.im.app.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 平台可改的文案配置。
 * 服务端未下发配置时，各处文案回落到客户端默认版本，保证 UI 永远有内容。
 */
public class ServerSettings {

    /**
     * Appended after every amount by money(), and returned by unit() when no currency is stored.
     */
    public static final String DEFAULT_UNIT = "USDT";
    public static final String DEFAULT_LEGAL_NOTICE =
            "本平台仅面向海外华人提供服务，请在当地法律法规允许的范围内使用。";
    public static final String DEFAULT_REBATE_RATE_TEXT = "2.5%";
    public static final String DEFAULT_REBATE_NOTE =
            "本平台对老板的赔付能力实行资金托管。老板须将自有资金存入平台监管账户，该金额实时公示于本页面，作为其履约能力的凭证。\n\n"
            + "您在老板处中奖后，应付奖金由平台自该托管资金中自动划拨至您的账户，无需与老板另行结算。\n\n"
            + "平台不建议您与老板发生托管资金以外的任何资金往来；由此产生的纠纷，平台不承担赔付责任。";

    /**
     * Kept as a decimal string; bossAutoApproveOn parses it, and a value above zero means the
     * feature is on.
     */
    public static final String DEFAULT_BOSS_AUTO_APPROVE = "1000.00";

    public static final String DEFAULT_APP_TITLE = "六核微信";

    /** 默认关于正文；服务端下发的版本覆盖。 */
    public static final String DEFAULT_ABOUT =
            "这个 App 是做给海外华人的。\n\n"
            + "离开原来的生活圈之后，很多人会发现两件事变得麻烦：熟悉的圈子散了，办事的渠道也断了。"
            + "我们想做的就是把它接回来 —— 有个地方能说话、能找到人、能找到自己需要的东西；想玩的时候，"
            + "也有个规矩清楚的地方可以玩。\n\n"
            + "我们把「账算清楚」看得比「多赚一点」重要。\n\n"
            + "你在这里看到的每一个数字都来自同一套账："
            + "金额用同一种钱计价，充值、提现、下注、赔付走的是同一种钱；"
            + "输赢按写明的赔率算，结算由系统自动执行，每一笔都能在钱包流水里查到去路。"
            + "平台对老板的赔付能力实行资金托管 —— 这一条是给买家的保障。\n\n"
            + "纠纷大多不是因为谁想赖账，而是因为一开始没说明白。所以规则写在明面上："
            + "赔率、封盘时间、结算时刻，都能查到；不明白就先问客服，别猜。\n\n"
            + "本平台仅面向海外华人，请在当地法律法规允许的范围内使用。\n\n"
            + "最后一句实话：这是娱乐，不是生计。玩得起再玩，输赢都别影响生活。"
            + "如果有人私下找你借钱、承诺「稳赚」、或者让你帮忙收钱转钱 —— 先停手，去客服问一句。";

    /**
     * A null payload is ignored. Each key is written only when present and not JSON null. An empty
     * string is stored as is, and the matching getter then treats it as unset and returns the
     * default.
     */
    public static void absorb(JSONObject d) {
        if (d == null) return;

        String s;
        if ((s = str(d, "currency_unit")) != null) Prefs.setCurrencyUnit(s);
        if ((s = str(d, "legal_notice")) != null) Prefs.setLegalNotice(s);
        if ((s = str(d, "rebate_note")) != null) Prefs.setRebateNote(s);
        // rebate must be an object; any other type makes optJSONObject return null, and the rate
        // text is skipped.
        if (d.has("rebate") && !d.isNull("rebate")) {
            JSONObject r = d.optJSONObject("rebate");
            if (r != null && (s = str(r, "rate_text")) != null) Prefs.setRebateRateText(s);
        }
        if ((s = str(d, "about_text")) != null) Prefs.setAboutText(s);
        if ((s = str(d, "app_title")) != null) Prefs.setAppTitle(s);
        // usdt_guide is stored as its serialized array text for usdtGuideBlocks to parse again; a
        // non-array value yields null here and leaves the stored guide unchanged.
        if (d.has("usdt_guide") && !d.isNull("usdt_guide")) {
            JSONArray g = d.optJSONArray("usdt_guide");
            if (g != null) Prefs.setUsdtGuide(g.toString());
        }
        if ((s = str(d, "boss_auto_approve_amount")) != null) Prefs.setBossAutoApprove(s);
    }

    /** 取字段；缺失或为 null 返回 null，调用方保留默认。 */
    private static String str(JSONObject d, String key) {
        if (!d.has(key) || d.isNull(key)) return null;
        // optString converts non-string values to text, so a number 500 becomes "500"; surrounding
        // whitespace is trimmed before storing.
        return d.optString(key, "").trim();
    }

    /** 当前币种；未设置时为 USDT。 */
    public static String unit() {
        String u = Prefs.getCurrencyUnit();
        return (u == null || u.trim().isEmpty()) ? DEFAULT_UNIT : u.trim();
    }

    /**
     * Formats an amount with the current unit; null, blank or the literal text "null" show as
     * zero, e.g. money(null) gives "0.00 USDT" when no unit is stored.
     */
    public static String money(String n) {
        String v = n == null ? "" : n.trim();
        if (v.isEmpty() || "null".equals(v)) v = "0.00";
        return v + " " + unit();
    }

    public static String legalNotice() {
        String s = Prefs.getLegalNotice();
        return (s == null || s.trim().isEmpty()) ? DEFAULT_LEGAL_NOTICE : s.trim();
    }

    public static String aboutText() {
        String s = Prefs.getAboutText();
        return (s == null || s.trim().isEmpty()) ? DEFAULT_ABOUT : s.trim();
    }

    /** 平台显示名；未设置时回落「六核微信」。 */
    public static String appTitle() {
        String s = Prefs.getAppTitle();
        return (s == null || s.trim().isEmpty()) ? DEFAULT_APP_TITLE : s.trim();
    }

    /**
     * 充值页 USDT 指引的分块数组。
     * 未下发或解析失败返回空数组。
     */
    public static JSONArray usdtGuideBlocks() {
        // Stored text that is not a valid JSON array is caught and treated like no guide, so
        // callers can iterate the result without a null check.
        String s = Prefs.getUsdtGuide();
        if (s == null || s.trim().isEmpty()) return new JSONArray();
        try {
            return new JSONArray(s);
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    public static String rebateNote() {
        String s = Prefs.getRebateNote();
        return (s == null || s.trim().isEmpty()) ? DEFAULT_REBATE_NOTE : s.trim();
    }

    public static String bossAutoApproveAmount() {
        String s = Prefs.getBossAutoApprove();
        return (s == null || s.trim().isEmpty()) ? DEFAULT_BOSS_AUTO_APPROVE : s.trim();
    }

    /** 金额大于 0 时开启；金额无法解析时视为开启。 */
    public static boolean bossAutoApproveOn() {
        // Example: "1000.00" parses to 1000.0, which is above zero, so the result is true; "0" or
        // "-5" give false.
        try {
            return Double.parseDouble(bossAutoApproveAmount()) > 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    public static String rebateRateText() {
        String s = Prefs.getRebateRateText();
        return (s == null || s.trim().isEmpty()) ? DEFAULT_REBATE_RATE_TEXT : s.trim();
    }
}

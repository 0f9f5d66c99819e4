/*
 * Checks the shared rules that app screens build on, run under Robolectric: ServerSettings,
 * AesUtil, PayloadCrypto, DrawNumbers and Prefs. Prefs is static, so the Before hook logs out
 * first to reset it. ServerSettings is not reset. Within one test its absorb calls build on each
 * other, and a later payload overrides only the keys it carries in a usable form.
 */
package com.im.app.util;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 各业务所依赖的规则：服务端文案吸收与回落、线上加密格式、开奖号码、本地状态。 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    @org.junit.Before public void clean() { com.im.app.util.Prefs.logout(); } // Prefs 是静态的，跨测试保留

    @Test public void absorbKeepsEarlierSettingsAndFallsBackOnBlank() throws Exception {
        assertEquals(ServerSettings.DEFAULT_ABOUT, ServerSettings.aboutText());
        assertEquals("USDT", ServerSettings.unit());
        ServerSettings.absorb(new JSONObject().put("about_text", " 关于我们 ").put("currency_unit", "U")
                .put("rebate", new JSONObject().put("rate_text", "3%")).put("boss_auto_approve_amount", 0)
                .put("usdt_guide", new JSONArray().put(new JSONObject().put("title", "一"))));
        // This second payload has a blank legal_notice, and rebate and usdt_guide are plain
        // strings rather than an object and an array. The asserts below show the blank falls back
        // to the default text, and the wrong-typed values leave the earlier rebate and the
        // one-block guide in place.
        ServerSettings.absorb(new JSONObject().put("legal_notice", "").put("rebate", "x").put("usdt_guide", "x"));
        // The absorbed about_text comes back with its surrounding spaces trimmed.
        assertEquals("关于我们", ServerSettings.aboutText());
        // money appends the absorbed unit "U", and the literal string "null" is shown as 0.00.
        assertEquals("10.00 U", ServerSettings.money("10.00"));
        assertEquals("0.00 U", ServerSettings.money("null"));
        assertEquals("3%", ServerSettings.rebateRateText());
        assertEquals(ServerSettings.DEFAULT_LEGAL_NOTICE, ServerSettings.legalNotice());
        assertEquals(1, ServerSettings.usdtGuideBlocks().length());
        // A numeric 0 leaves auto-approve off, while the non-numeric "abc" absorbed next turns it
        // on.
        assertFalse(ServerSettings.bossAutoApproveOn());
        ServerSettings.absorb(new JSONObject().put("boss_auto_approve_amount", "abc"));
        assertTrue(ServerSettings.bossAutoApproveOn());
    }

    @Test public void wireEncryptionRoundTripsAndDecryptsListedFieldsDeep() throws Exception {
        String a = AesUtil.encrypt("你好"), b = AesUtil.encrypt("你好");
        // Encrypting the same text twice gives different ciphertexts, yet each one decrypts, so
        // the output is not deterministic.
        assertNotEquals(a, b);
        assertEquals("你好", AesUtil.decrypt(a));
        // Input that cannot be decoded yields an empty string instead of an exception.
        assertEquals("", AesUtil.decrypt("not base64!"));
        String marked = AesUtil.markEncrypt("群名");
        // markEncrypt is idempotent: a value that is already marked comes back unchanged rather
        // than encrypted twice.
        assertEquals(marked, AesUtil.markEncrypt(marked));
        JSONObject d = new JSONObject().put("list", new JSONArray().put(new JSONObject()
                .put("name", marked).put("nickname", marked)).put(marked)).put("title", "plain");
        // decryptDeep walks nested arrays and objects in place. The asserts show it decrypts the
        // "name" key but leaves "nickname", bare array strings and plain fields as they were.
        PayloadCrypto.decryptDeep(d);
        JSONObject row = d.getJSONArray("list").getJSONObject(0);
        assertEquals("群名", row.getString("name"));
        assertEquals(marked, row.getString("nickname"));
        assertEquals(marked, d.getJSONArray("list").getString(1));
        assertEquals("plain", d.getString("title"));
    }

    @Test public void drawNumbersSplitAndMatchSlots() throws Exception {
        // "+" separates six main numbers from the special one, so the split gives seven parts.
        String[] s = DrawNumbers.split("01 02 03 04 05 06+07");
        assertEquals(7, s.length);
        // Five main numbers, or a second "+", make split return an empty array rather than a
        // partial one.
        assertEquals(0, DrawNumbers.split("01 02 03 04 05 + 07").length);
        assertEquals(0, DrawNumbers.split("01 02 03 04 05 06 + 07 + 08").length);
        // For the "number" play, "7" matches the special slot "07", so leading zeros are ignored.
        // Only the special slot counts, so "01" gives -1.
        assertEquals(DrawNumbers.SPECIAL_INDEX, DrawNumbers.slotOf("number", "7", s));
        assertEquals(-1, DrawNumbers.slotOf("number", "01", s));
        // For "plain", "3" is found at index 2 among the first six. The special "07" is not a
        // plain slot, so it gives -1.
        assertEquals(2, DrawNumbers.slotOf("plain", "3", s));
        assertEquals(-1, DrawNumbers.slotOf("plain", "07", s));
        // colorOf looks the number up without its leading zero, and a missing key gives "".
        assertEquals("red", DrawNumbers.colorOf(new JSONObject().put("7", "red"), "07"));
        assertEquals("", DrawNumbers.colorOf(new JSONObject(), "x"));
    }

    @Test public void celebratedOncePerOrderAndLogoutKeepsDevice() {
        // Id 0 is refused. The first mark of a real id returns true and a repeat returns false.
        assertFalse(Prefs.markCelebrated(0));
        assertTrue(Prefs.markCelebrated(5));
        assertFalse(Prefs.markCelebrated(5));
        // Marking ids 100 to 299 adds 200 more entries, so id 5, the oldest, is dropped and counts
        // as new again.
        for (int i = 100; i < 300; i++) Prefs.markCelebrated(i);
        assertTrue(Prefs.markCelebrated(5)); // 超过 200 条后最早的被淘汰
        String dev = Prefs.getDeviceId();
        Prefs.setToken("t");
        // logout clears the token but keeps the device id.
        Prefs.logout();
        assertEquals("", Prefs.getToken());
        assertEquals(dev, Prefs.getDeviceId());
    }
}

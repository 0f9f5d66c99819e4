/*
 * Walks a parsed JSON tree in place and replaces the non-empty string values of a fixed set of
 * keys with what AesUtil.markDecrypt returns for them. walk recurses through nested objects and
 * arrays. Strings sitting directly in arrays are left alone, because only object keys are checked
 * against the set. decryptDeep catches any throwable and returns the input, which by then may
 * already be partly rewritten.
 */
package com.im.app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayloadCrypto {
    /**
     * Matching is by key name alone at any depth, so a name field inside a nested item is
     * rewritten the same way as one at the top level.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "name", "announcement", "group_ad", "lottery_code", "lottery_name",
            "play_code", "play_name", "option_code", "option_name", "option_text",
            "play_basis", "intro", "company", "industry", "contact_wechat", "contact_phone",
            "order_desc", "app_title", "login_title", "login_slogan", "login_powered",
            "legal_notice", "rebate_note", "about_text", "service", "title", "text"
    ));

    public static int fieldCount() {
        return FIELDS.size();
    }

    public static Object decryptDeep(Object value) {
        try {
            return walk(value);
        } catch (Throwable e) {
            return value;
        }
    }

    private static Object walk(Object value) {
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            for (int i = 0; i < arr.length(); i++) {
                Object child = arr.opt(i);
                if (child instanceof JSONObject || child instanceof JSONArray) {
                    // The array is updated in place; a failing put leaves that element as it was,
                    // and the loop continues.
                    try { arr.put(i, walk(child)); } catch (JSONException ignored) {}
                }
            }
            return arr;
        }
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            // Keys are copied out first because the loop puts into the same object it is iterating
            // over.
            Iterator<String> it = obj.keys();
            while (it.hasNext()) keys.add(it.next());
            for (String key : keys) {
                Object child = obj.opt(key);
                if (child instanceof JSONObject || child instanceof JSONArray) {
                    try { obj.put(key, walk(child)); } catch (JSONException ignored) {}
                } else if (child instanceof String && !((String) child).isEmpty() && FIELDS.contains(key)) {
                    try { obj.put(key, AesUtil.markDecrypt((String) child)); } catch (JSONException ignored) {}
                }
            }
            return obj;
        }
        return value;
    }
}

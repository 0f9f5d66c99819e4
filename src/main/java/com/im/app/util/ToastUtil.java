package com.im.app.util;

import android.content.Context;
import android.widget.Toast;

/** 短提示。 */
public final class ToastUtil {
    /** msg 可能是服务端返回的 null，此时不提示。 */
    public static void show(Context c, String msg) {
        if (msg == null || msg.isEmpty()) return;
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }
}

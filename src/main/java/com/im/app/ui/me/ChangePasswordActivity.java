/*
 * Lets a signed-in user change the login password and then signs them out. doChange sends both
 * fields to user/password with the stored token. On success it clears the session through
 * Prefs.logout, stops WsService, and starts LoginActivity in a fresh task. On failure only the
 * server's message is shown.
 */
package com.im.app.ui.me;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.net.ApiClient;
import com.im.app.service.WsService;
import com.im.app.ui.login.LoginActivity;
import com.im.app.util.Prefs;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import org.json.JSONObject;

/** 修改登录密码，改完重新登录 */
public class ChangePasswordActivity extends AppCompatActivity {

    private EditText etOld, etNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.WHITE);
        root.addView(Ui.header(this, "修改密码", v -> finish()));

        // Both fields use the text-password input type, so their contents are masked.
        etOld = field(root, "原密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etNew = field(root, "新密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        TextView confirm = Ui.button(this, "确认修改", Color.parseColor("#07C160"));
        confirm.setOnClickListener(v -> doChange());
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        blp.topMargin = Ui.dp(this, 24);
        root.addView(confirm, blp);

        setContentView(root);
    }

    /**
     * Adds a row with a 90dp label and a stretched input, then a divider, to root, and returns the
     * input.
     */
    private EditText field(LinearLayout root, String label, int inputType) {
        LinearLayout row = Ui.h(this);
        row.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
        TextView t = Ui.text(this, label, 15, Color.parseColor("#333333"));
        row.addView(t, new LinearLayout.LayoutParams(Ui.dp(this, 90), -2));
        EditText edit = Ui.edit(this, "", inputType);
        row.addView(edit, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(row);
        root.addView(Ui.line(this, 1));
        return edit;
    }

    private void doChange() {
        String oldPwd = etOld.getText().toString().trim();
        String newPwd = etNew.getText().toString().trim();
        // Only emptiness is checked here after trimming; any other password rule is left to the
        // server.
        if (oldPwd.isEmpty() || newPwd.isEmpty()) {
            ToastUtil.show(this, "请输入原密码和新密码");
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("old_password", oldPwd);
            body.put("new_password", newPwd);
        } catch (Exception ignored) {
        }
        ApiClient.post("user/password", body, Prefs.getToken(), (code, msg, data) -> {
            if (code == 0) {
                ToastUtil.show(this, "密码修改成功，请重新登录");
                Prefs.logout();
                // stopService is wrapped so that a failure to stop the service still lets the user
                // reach the login screen.
                try { stopService(new Intent(this, WsService.class)); } catch (Exception ignored) {}
                Intent i = new Intent(this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK removes the existing activities, so back does not
                // return to signed-in screens; finishAffinity also finishes this task's
                // activities.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finishAffinity();
            } else {
                ToastUtil.show(this, msg);
            }
        });
    }
}

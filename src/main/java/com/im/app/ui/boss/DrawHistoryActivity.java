package com.im.app.ui.boss;

import androidx.appcompat.app.AppCompatActivity;

/** SKELETON */
public class DrawHistoryActivity extends AppCompatActivity {
    public static void open(android.content.Context c, String lotteryCode) {}
}

package com.im.app.ui.boss;

import androidx.appcompat.app.AppCompatActivity;

/** SKELETON */
public class WinnerRankActivity extends AppCompatActivity {

}

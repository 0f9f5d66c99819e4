package com.im.app.ui.me;

import androidx.appcompat.app.AppCompatActivity;

/** SKELETON */
public class WalletActivity extends AppCompatActivity {

}

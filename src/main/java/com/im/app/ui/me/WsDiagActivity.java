package com.im.app.ui.me;

import androidx.appcompat.app.AppCompatActivity;

/** SKELETON */
public class WsDiagActivity extends AppCompatActivity {

}

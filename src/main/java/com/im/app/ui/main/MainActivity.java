package com.im.app.ui.main;

import androidx.appcompat.app.AppCompatActivity;

/** SKELETON */
public class MainActivity extends AppCompatActivity {

}

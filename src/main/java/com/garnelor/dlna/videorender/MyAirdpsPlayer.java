package com.garnelor.dlna.videorender;

import android.app.Activity;

/** SKELETON: completed by the AirPlay issue. */
public class MyAirdpsPlayer extends Activity {
}

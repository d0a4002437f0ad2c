/*
 * Stand-in for the Flutter engine's FlutterActivity. The engine is a host program that is not
 * rebuilt here; this plain Activity only lets the Flutter-version MainActivity compile and start.
 */
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}

/*
 * Declares an Android activity that hosts the Flutter app, inheriting FlutterActivity's behavior
 * without overriding anything.
 */
package com.example.flutter_new_energy_app

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity()

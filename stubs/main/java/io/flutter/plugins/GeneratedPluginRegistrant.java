// Stand-in for the registrant that Flutter's tool generates (io.flutter is not served): the app
// uses no Flutter plugin, so it registers none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}

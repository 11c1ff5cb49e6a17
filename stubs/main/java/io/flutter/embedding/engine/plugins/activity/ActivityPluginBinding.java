// Stand-in for the Flutter embedding (not served on Maven Central): the engine hands it in.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}

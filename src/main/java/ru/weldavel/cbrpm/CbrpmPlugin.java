/*
 * Forwards every call on the cbrpm channel to processMethod, together with the call arguments and
 * the application context, and answers with the map form of whatever it returns. The channel uses
 * a background task queue, so the handler runs off the platform main thread. Any exception raised
 * while processing or converting is logged under the method name and answered as a CbrpmPlugin
 * error. Before detaching, deinitGostClient runs through the same processMethod entry with no
 * arguments.
 */
package ru.weldavel.cbrpm;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.StandardMethodCodec;

import ru.weldavel.cbrpm.zaltevio.CbrpmProcessor;

public class CbrpmPlugin implements FlutterPlugin, CbrpmProcessor, MethodChannel.MethodCallHandler {

    private MethodChannel channel;
    private Context context;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        BinaryMessenger binaryMessenger = binding.getBinaryMessenger();
        channel = new MethodChannel(binaryMessenger, "cbrpm", StandardMethodCodec.INSTANCE,
                binaryMessenger.makeBackgroundTaskQueue());
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        try {
            // processMethod must not return null, since toMap is called on its result directly; a
            // NullPointerException there lands in the error branch.
            result.success(processMethod(
                    call.method,
                    call.arguments(),
                    context
            ).toMap());
        } catch (Exception e) {
            Log.e("ERROR", call.method, e);
            result.error("CbrpmPlugin", e.getLocalizedMessage(), null);
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // The outcome of this call is discarded; only its effect matters before the handler is
        // removed.
        processMethod(
                "deinitGostClient",
                null,
                context
        );
        channel.setMethodCallHandler(null);
    }
}

package ru.weldavel.example;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import ru.weldavel.cbrpm.CbrpmPlugin;
import ru.weldavel.cbrpm.Wallet;

/**
 * Plays the Flutter engine: builds the plug-in binding, attaches the plug-ins, sends method calls
 * through onMethodCall and prints each reply.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterEngineHost {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FlutterPluginBinding binding = new FlutterPluginBinding(context, new BinaryMessenger() {
        });
        CbrpmPlugin cbrpm = new CbrpmPlugin();
        cbrpm.onAttachedToEngine(binding);
        call(cbrpm, "init_crypto", new HashMap<>());
        call(cbrpm, "getPlatformVersion", null);

        HashMap<String, Object> json = new HashMap<>();
        json.put("id", "w-1");
        json.put("state", "ready");
        json.put("account", "40817810000000000001");
        json.put("availableBalance", 1250.5);
        json.put("actualDateTime", "05.03.2024 14:30");
        json.put("certificate", true);
        Wallet wallet = Wallet.fromJson(json);
        System.out.println("engine: Wallet.fromJson -> " + wallet.account + " " + wallet.balance + " "
                + wallet.lastUpdateDate + " " + wallet.getStateAsString());
    }

    static void call(MethodChannel.MethodCallHandler plugin, String method, Object arguments) {
        System.out.println("engine -> " + method + " " + (arguments == null ? "" : arguments));
        plugin.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("engine <- " + show(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("engine <- error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println("engine <- not implemented");
            }
        });
    }

    static String show(Object value) {
        return value instanceof byte[] ? "byte[" + ((byte[]) value).length + "] "
                + Arrays.toString(Arrays.copyOf((byte[]) value, Math.min(8, ((byte[]) value).length))) + "..."
                : String.valueOf(value);
    }
}

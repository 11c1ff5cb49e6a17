/*
 * Connects a Flutter method channel named biometric_auth to Android biometric checks and to an AES
 * key in the Android Keystore that only a strong biometric can unlock. onMethodCall picks a
 * handler by method name. register replaces the key and then shows a prompt, authenticate shows a
 * prompt against the existing key, and remove deletes the key. Both prompt paths share the cipher,
 * keyStore and biometricPrompt fields. getCryptoObject stores a fresh cipher that the prompt
 * callback later finishes and clears, and the activity field must hold a FragmentActivity before a
 * prompt can be built.
 */
package ru.weldavel.biometric_auth;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

@SuppressWarnings({"NullableProblems", "ConstantConditions"})
public class BiometricAuthAndroidPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {

    // One alias is shared by register, authenticate and remove, so at most one key exists and
    // registering again replaces it.
    private static final String ALIAS = "BIOMETRIC_AUTH_KEY";

    // getCryptoObject sets this to the cipher wrapped in the pending prompt's CryptoObject. The
    // callbacks read it when the prompt finishes and reset it to null, and stopAuthentication
    // resets it too.
    private Cipher cipher;
    private KeyStore keyStore;
    private KeyguardManager keyguardManager;
    private BiometricManager biometricManager;
    private MethodChannel channel;
    // Only one prompt is tracked; authenticate and register cancel the previous one before storing
    // a new one here.
    private BiometricPrompt biometricPrompt;
    // Null while no activity is attached or while the attached activity is not a FragmentActivity.
    private FragmentActivity activity;
    private UiThreadExecutor uiThreadExecutor;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "biometric_auth");
        channel.setMethodCallHandler(this);
        // Only application-scoped services are fetched here; the activity arrives later through
        // onAttachedToActivity.
        Context context = binding.getApplicationContext();
        biometricManager = BiometricManager.from(context);
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Passed to BiometricPrompt for its callbacks and also used to start each prompt.
        this.uiThreadExecutor = new UiThreadExecutor();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        Log.i("FlutterBiometricChanges", "method name " + call.method);
        switch (call.method) {
            case "isDeviceSupported":
                isDeviceSupported(result);
                break;
            case "deviceSupportsBiometrics":
                deviceSupportsBiometrics(result);
                break;
            case "getEnrolledBiometrics":
                getEnrolledBiometrics(result);
                break;
            case "authenticate":
                authenticate(call.arguments(), result);
                break;
            case "stopAuthentication":
                stopAuthentication(result);
                break;
            case "register":
                register(call.arguments(), result);
                break;
            case "remove":
                remove(result);
                break;
            default:
                // Unknown names answer notImplemented, which the Dart caller receives as a
                // MissingPluginException.
                result.notImplemented();
        }
    }

    private void authenticate(@NonNull Map<String, Object> arguments,
                              @NonNull Result flutterResult) {
        // Cancel any prompt still running before the field is replaced, so only one prompt is
        // active.
        if (biometricPrompt != null) {
            this.biometricPrompt.cancelAuthentication();
        }

        // Either callback answers flutterResult and clears the cipher field, which getCryptoObject
        // sets further down before the prompt is shown.
        biometricPrompt = new BiometricPrompt(activity, uiThreadExecutor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        cipher = null;
                        checkBiometricError(arguments, errorCode, flutterResult);
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            @NonNull BiometricPrompt.AuthenticationResult result) {
                        try {
                            // The key needs authentication for every use, so doFinal on its cipher
                            // works only after the prompt has unlocked it. A success answer
                            // therefore rests on a completed crypto operation, and any exception
                            // from it becomes an error answer.
                            cipher.doFinal();
                            flutterResult.success(true);
                        } catch (Exception e) {
                            flutterResult.error("error", e.getLocalizedMessage(), null);
                        }
                        cipher = null;
                    }
                });
        // A missing argument becomes the text "null" through String.valueOf. sensitiveTransaction
        // is matched as the text "true", so either a Dart bool true or the string "true" turns
        // confirmation on. A negative button text is required because only BIOMETRIC_STRONG is
        // allowed, with no device-credential fallback.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setDescription(String.valueOf(arguments.get("localizedReason")))
                .setTitle(String.valueOf(arguments.get("signInTitle")))
                .setSubtitle(String.valueOf(arguments.get("biometricHint")))
                .setConfirmationRequired(
                        "true".equals(String.valueOf(arguments.get("sensitiveTransaction"))))
                .setNegativeButtonText(String.valueOf(arguments.get("cancelButton")))
                .setAllowedAuthenticators(BIOMETRIC_STRONG)
                .build();
        // When this is null, getCryptoObject has already sent an error, so nothing more is sent
        // and the prompt built above is never shown.
        final BiometricPrompt.CryptoObject cryptoObject = getCryptoObject(flutterResult);
        if (cryptoObject != null) {
            uiThreadExecutor.execute(() -> biometricPrompt.authenticate(promptInfo, cryptoObject));
        }
    }

    // Loads the key stored under ALIAS and initialises a new AES/CBC/PKCS7 cipher for encryption
    // with it, keeping the cipher in the field. It answers result with an error and returns null
    // when the key is absent or any step throws, for instance when new biometric enrollment has
    // invalidated the key.
    private BiometricPrompt.CryptoObject getCryptoObject(Result result) {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES
                    + "/" + KeyProperties.BLOCK_MODE_CBC
                    + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded before it can be queried; it takes no stream or
            // password, hence null.
            keyStore.load(null);
            Key secretKey = keyStore.getKey(ALIAS, null);
            if (secretKey == null) {
                result.error("error", "Биометрические данные не найдены", null);
                return null;
            }
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return new BiometricPrompt.CryptoObject(cipher);
        } catch (Exception e) {
            result.error("error", e.getLocalizedMessage(), null);
        }
        return null;
    }

    // Every error code, including cancel, lockout and missing hardware, answers false rather than
    // a platform error, so Dart sees only a failed attempt.
    private void checkBiometricError(
            @NonNull Map<String, Object> arguments, int errorCode, @NonNull Result result) {
        switch (errorCode) {
            case BiometricPrompt.ERROR_CANCELED:
                result.success(false);
                break;
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                result.success(false);
                break;
            case BiometricPrompt.ERROR_LOCKOUT:
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:
            default:
                result.success(false);
        }
    }

    // This works like authenticate, but first makes a new key. When createKey or getCryptoObject
    // fails it has already answered the Result, so nothing more is sent.
    private void register(@NonNull Map<String, Object> arguments,
                          @NonNull Result flutterResult) {
        if (biometricPrompt != null) {
            this.biometricPrompt.cancelAuthentication();
        }

        biometricPrompt = new BiometricPrompt(activity, uiThreadExecutor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        cipher = null;
                        checkBiometricError(arguments, errorCode, flutterResult);
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            @NonNull BiometricPrompt.AuthenticationResult result) {
                        try {
                            cipher.doFinal();
                            flutterResult.success(true);
                        } catch (Exception e) {
                            flutterResult.error("error", e.getLocalizedMessage(), null);
                        }
                        cipher = null;
                    }
                });
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setDescription(String.valueOf(arguments.get("localizedReason")))
                .setTitle(String.valueOf(arguments.get("signInTitle")))
                .setSubtitle(String.valueOf(arguments.get("biometricHint")))
                .setConfirmationRequired(
                        "true".equals(String.valueOf(arguments.get("sensitiveTransaction"))))
                .setNegativeButtonText(String.valueOf(arguments.get("cancelButton")))
                .setAllowedAuthenticators(BIOMETRIC_STRONG)
                .build();
        // The key is created before getCryptoObject so the cipher is initialised on the freshly
        // generated key rather than a stale one.
        if (createKey(flutterResult)) {
            final BiometricPrompt.CryptoObject cryptoObject = getCryptoObject(flutterResult);
            if (cryptoObject != null) {
                uiThreadExecutor.execute(
                        () -> biometricPrompt.authenticate(promptInfo, cryptoObject));
            }
        }
    }

    // Replaces any key under ALIAS with a new AES key for CBC with PKCS7 padding. The key needs
    // strong biometric authentication for every use and is invalidated when new biometrics are
    // enrolled. Returns true on success, or false after answering result with an error when any
    // step throws.
    private boolean createKey(@NonNull Result result) {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Deleting the old entry first means a key from an earlier registration can no longer
            // be used.
            if (keyStore.getKey(ALIAS, null) != null) {
                keyStore.deleteEntry(ALIAS);
            }
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            KeyGenParameterSpec.Builder builder =
                    new KeyGenParameterSpec.Builder(ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .setUserAuthenticationRequired(true)
                            .setInvalidatedByBiometricEnrollment(true);
            // From API 30 a timeout of 0 with the strong-biometric type means authentication for
            // every use. Older versions express the same per-use rule with a validity of -1
            // seconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setUserAuthenticationParameters(
                        0, KeyProperties.AUTH_BIOMETRIC_STRONG);
            } else {
                builder.setUserAuthenticationValidityDurationSeconds(-1);
            }
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
            return true;
        } catch (Exception e) {
            result.error("error", e.getLocalizedMessage(), null);
        }
        return false;
    }

    // Answers true whether or not a key existed, so calling remove twice gives the same result.
    private void remove(@NonNull Result result) {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.getKey(ALIAS, null) != null) {
                keyStore.deleteEntry(ALIAS);
            }
            result.success(true);
        } catch (Exception e) {
            result.error("error", e.getLocalizedMessage(), null);
        }
    }

    // Answers true for every status except missing hardware, so a device with a sensor but nothing
    // enrolled still reports true. A null manager answers false.
    private void deviceSupportsBiometrics(@NonNull Result result) {
        result.success(biometricManager != null
                && biometricManager.canAuthenticate(
                BIOMETRIC_WEAK | BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE);
    }

    // && binds tighter than ||, so this reads as: a secure lock screen, or else a biometric that
    // can authenticate now. A device with a PIN but no sensor answers true.
    private void isDeviceSupported(@NonNull Result result) {
        result.success(
                isDeviceSecure()
                        || biometricManager != null
                        && biometricManager.canAuthenticate(BIOMETRIC_WEAK | BIOMETRIC_STRONG)
                        == BiometricManager.BIOMETRIC_SUCCESS);
    }

    private boolean isDeviceSecure() {
        if (keyguardManager == null) {
            return false;
        }
        // KeyguardManager.isDeviceSecure exists only from API 23; earlier versions report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return keyguardManager.isDeviceSecure();
        }
        return false;
    }

    // Lists the levels the device can use right now. "weak" is added when any biometric class
    // succeeds, so a device with a strong sensor enrolled reports both "weak" and "strong", while
    // one with only a weak sensor reports "weak" alone.
    private void getEnrolledBiometrics(@NonNull Result result) {
        final List<String> biometrics = new ArrayList<>();
        if (biometricManager.canAuthenticate(BIOMETRIC_WEAK | BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS) {
            biometrics.add("weak");
        }
        if (biometricManager.canAuthenticate(BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS) {
            biometrics.add("strong");
        }
        result.success(biometrics);
    }

    // Cancels and forgets the active prompt and drops the cipher, then answers true even when
    // nothing was running.
    private void stopAuthentication(@NonNull Result result) {
        if (biometricPrompt != null) {
            biometricPrompt.cancelAuthentication();
            biometricPrompt = null;
        }
        cipher = null;
        result.success(true);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // A prompt still showing is cancelled before the handler is removed from the channel.
        if (biometricPrompt != null) {
            biometricPrompt.cancelAuthentication();
            biometricPrompt = null;
        }
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // BiometricPrompt needs a FragmentActivity; any other activity type leaves activity null,
        // and a later prompt has no host.
        if (binding.getActivity() instanceof FragmentActivity) {
            activity = (FragmentActivity) binding.getActivity();
        } else {
            activity = null;
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change clears the activity, and the reattach call below restores it
        // through the same path as a first attach.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    private void showGoToSettingsDialog(String title, String message, String goToSettingsButton,
                                        String cancelButton, Result result) {

    }

}

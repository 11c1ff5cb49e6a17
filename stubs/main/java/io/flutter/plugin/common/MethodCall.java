// Stand-in for the Flutter embedding (not served on Maven Central): only what the plug-ins call.
package io.flutter.plugin.common;

public final class MethodCall {
    public final String method;
    /**
     * Flutter's field is public; here it is private.
     */
    private final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }
}

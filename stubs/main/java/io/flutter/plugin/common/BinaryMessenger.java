// Stand-in for the Flutter embedding (not served on Maven Central): the engine hands it in.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** The queue on which the engine would run a channel's calls; the stand-in runs none. */
    interface TaskQueue {
    }

    default TaskQueue makeBackgroundTaskQueue() {
        return new TaskQueue() {
        };
    }
}

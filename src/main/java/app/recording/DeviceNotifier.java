/*
 * Action that passes a session's output path, or null, to a navigation callback and then returns
 * the void result.
 */
package app.recording;

import jd.Action;
import jd.NavigationCallback;
import vc.VoidResult;

public final class DeviceNotifier implements Action {
    public final NavigationCallback callback;
    public final boolean wasRecording;
    public final RecordingSession session;

    public DeviceNotifier(NavigationCallback callback, boolean wasRecording, RecordingSession session) {
        this.callback = callback;
        this.wasRecording = wasRecording;
        this.session = session;
    }

    @Override
    public final Object invoke() {
        // The output path is only reported when the session had not already stopped.
        String path = wasRecording ? session.config.path : null;
        // The callback runs once per invoke and gets null when wasRecording is false. The session
        // is read only when wasRecording is true.
        callback.invoke(path);
        return VoidResult.INSTANCE;
    }
}

/*
 * Completion action for a stopped session. It finishes the session's config in the app container,
 * marks the session STOP, reports the error unless it is the expected one, and then runs onDone.
 */
package app.recording;

import jd.Action;
import pb.RecordingState;
import vc.VoidResult;

public final class StopSessionAction implements Action {
    public final RecordingController recorder;
    public final RecordingSession session;
    public final Throwable error;
    public final Action onDone;
    public final Throwable expectedError;

    public StopSessionAction(RecordingController recorder, RecordingSession session, Throwable error,
            Action onDone, Throwable expectedError) {
        this.recorder = recorder;
        this.session = session;
        this.error = error;
        this.onDone = onDone;
        this.expectedError = expectedError;
    }

    @Override
    public final Object invoke() {
        // A failure in finish is reported, not thrown, so the state still becomes STOP and onDone
        // still runs.
        try {
            recorder.appContainer.finish(session.config);
        } catch (Throwable e) {
            recorder.stateBus.reportError(e);
        }
        recorder.setState(session, RecordingState.STOP);
        Throwable err = this.error;
        if (err != null) {
            // Compared by identity, so only that very Throwable instance is suppressed.
            if (err == expectedError) err = null;
            if (err != null) {
                recorder.stateBus.reportError(err);
            }
        }
        onDone.invoke();
        return VoidResult.INSTANCE;
    }
}

/*
 * Runs a recording session's lifecycle. start builds a Recorder through the factory, stores the
 * new session and saves the current audio settings, then launches the start task either at once or
 * after waiting for an external device. release detaches the session and stops its recorder.
 * resume restarts a paused recorder. setState keeps the session and the shared state holder in
 * step.
 */
package app.recording;

import a6.AppContainer;
import a6.TimeoutRunnable;
import a9.StateReporter;

import ae.ThemeProvider;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;

import app.tasks.CallbackTask;
import app.tasks.EngineFactory;
import app.tasks.LambdaTask;

import b6.EmptyRequestTwo;

import c8.RecordingNotifier;

import com.google.android.gms.internal.play_billing.x1_2;

import d2.DeviceWaiter;

import ib.IntentHolder;

import jd.Action;
import jd.NavigationCallback;

import kb.AudioState;

import lb.AudioDeviceMonitor;

import pb.RecordingConfig;
import pb.RecordingState;

import rb.Recorder;

import sb.StateHolder;

import tb.UiThread;

import java.util.HashMap;

public final class RecordingController {
    public final AppContainer appContainer;
    public final EngineFactory sessionFactory;
    public final StateReporter stateBus;
    public final RecordingNotifier notifier;
    /**
     * Null before start and after release, which is how release and resume tell that nothing is
     * running.
     */
    public RecordingSession session;

    public RecordingController(AppContainer appContainer, EngineFactory sessionFactory,
            StateReporter stateBus, RecordingNotifier notifier) {
        this.appContainer = appContainer;
        this.sessionFactory = sessionFactory;
        this.stateBus = stateBus;
        this.notifier = notifier;
    }

    /**
     * flags is a bit mask: bit 2 forces expected to false and bit 4 drops error. For example,
     * release passes 4, so error becomes null while expected keeps the caller's value.
     */
    public static void dispatchTransition(RecordingController controller, RecordingSession session,
            boolean expected, Throwable error, Action onDone, int flags) {
        boolean exp = (flags & 2) != 0 ? false : expected;
        Throwable err = (flags & 4) != 0 ? null : error;
        controller.getClass();
        session.recorder.stop(exp, new com.builttoroam.devicecalendar.a_2(controller, session, onDone, err, 2));
    }

    public final void start(RecordingConfig config, ThemeProvider callback) {
        Recorder engine = (Recorder) sessionFactory.invoke(config);
        RecordingSession session = new RecordingSession(engine, config);
        this.session = session;
        // Wrapped in emptyRequestTwo below, which each branch invokes directly, except the
        // device-wait branch, where it is handed to the DeviceWaiter.
        LambdaTask task = new LambdaTask(this, session, callback, 7);
        // Remember the current audio setup so it can be restored later.
        AudioState audio = (AudioState) appContainer.second;
        AudioManager audioManager = audio.audioManager;
        HashMap map = audio.savedVolumes;
        // Cleared first so no stale entries remain. The map then holds the volumes of the first
        // seven STREAM_TYPES entries, keyed by stream type.
        map.clear();
        for (int i = 0; i < 7; i++) {
            int stream = AudioState.STREAM_TYPES[i].intValue();
            map.put(stream, audioManager.getStreamVolume(stream));
        }
        audio.savedMode = audioManager.getMode();
        audio.savedSpeakerphone = audioManager.isSpeakerphoneOn();
        AppContainer container = (AppContainer) appContainer.third;
        EmptyRequestTwo emptyRequestTwo = new EmptyRequestTwo(9, task);
        Handler handler = (Handler) container.second;
        if (config.useExternalDevice) {
            AudioDeviceInfo device = config.device;
            // A null device, or one whose type passes x1_2.I, goes through the monitor path. Any
            // other device first resets the container.
            if (device == null || x1_2.I(device.getType())) {
                // A monitor stored in container.third means one is already set up, so start runs
                // at once instead of registering a second monitor.
                if (container.third == null) {
                    // Wait for the audio device, giving up after a timeout.
                    DeviceWaiter waiter = new DeviceWaiter(container, emptyRequestTwo);
                    handler.postDelayed((TimeoutRunnable) waiter.timeoutTask, 2500L);
                    AudioDeviceMonitor monitor = new AudioDeviceMonitor((Context) container.first, handler);
                    container.third = monitor;
                    monitor.start(waiter);
                    return;
                }
                emptyRequestTwo.invoke();
                return;
            }
            container.reset();
            emptyRequestTwo.invoke();
            return;
        }
        emptyRequestTwo.invoke();
    }

    /**
     * With no session, the callback gets null at once. Otherwise the field is cleared before
     * stopping, so a repeated release takes the null path. The path is reported only if the state
     * was not already STOP.
     */
    public final void release(boolean expected, NavigationCallback onDone) {
        RecordingSession session = this.session;
        if (session == null) {
            onDone.invoke(null);
            return;
        }
        this.session = null;
        boolean hadSession = session.state != RecordingState.STOP;
        dispatchTransition(this, session, expected, null, new DeviceNotifier(onDone, hadSession, session), 4);
    }

    public final void setState(RecordingSession session, RecordingState newState) {
        // Does nothing when the state is unchanged. The holder is updated, and a UI post made,
        // only when its own state differs.
        if (session.state != newState) {
            session.state = newState;
            StateHolder stateHolder = ((IntentHolder) stateBus.plugin).stateHolder;
            stateHolder.getClass();
            if (stateHolder.state != newState) {
                stateHolder.state = newState;
                UiThread.post(new CallbackTask(21, stateHolder, newState));
            }
        }
    }

    public final void resume() {
        RecordingSession session = this.session;
        if (session != null) {
            // Only a PAUSE session resumes. The audio config is reapplied and the state set to
            // RECORD only if the recorder reports success.
            if (session.state != RecordingState.PAUSE) return;
            if (session.recorder.resume()) {
                RecordingConfig config = session.config;
                ((AudioState) appContainer.second).apply(config);
                setState(session, RecordingState.RECORD);
            }
        }
    }
}

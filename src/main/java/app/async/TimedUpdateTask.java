/*
 * Runnable that, unless its holder is disposed or has no track selector, rebuilds the selector's
 * parameters with track type 2 taken out of the disabled set and the given override added, then
 * seeks the current item to the stored timestamp. When forceFlag is set it also prepares the
 * engine and updates its play state.
 */
package app.async;

import a7.AbstractPlaybackEngine;

import c2.TrackOverride;

import c3.SelectionParameters;
import c3.SelectionParametersBuilder;
import c3.TrackPicker;

import j2.PlaybackEngine;
import j2.PlaybackEngineImpl;

public final class TimedUpdateTask implements Runnable {
    public final PlayerHolder owner;
    public final TrackOverride config;
    public final long timestamp;
    public final boolean forceFlag;

    public TimedUpdateTask(PlayerHolder owner, TrackOverride config, long timestamp, boolean forceFlag) {
        this.owner = owner;
        this.config = config;
        this.timestamp = timestamp;
        this.forceFlag = forceFlag;
    }

    @Override
    public final void run() {
        PlaybackEngine player = owner.player;
        SelectionParameters parameters;
        if (owner.disposed) {
            return;
        }
        TrackPicker trackPicker = owner.trackSelector;
        if (trackPicker == null) {
            return;
        }
        // Reads the parameters under the selector's lock. Later edits go through a builder copy of
        // them, not through this object.
        synchronized (trackPicker.lock) {
            parameters = trackPicker.parameters;
        }
        // Throws NullPointerException here if the selector has no parameters.
        parameters.getClass();
        SelectionParametersBuilder builder = new SelectionParametersBuilder(parameters);
        Integer trackType = 2;
        builder.disabledTrackTypes.remove(trackType);
        builder.addOverride(config);
        trackPicker.setParameters(new SelectionParameters(builder));
        // Both casts require the holder's player to be a PlaybackEngineImpl.
        AbstractPlaybackEngine engine = (AbstractPlaybackEngine) player;
        PlaybackEngineImpl impl = (PlaybackEngineImpl) engine;
        engine.seekTo(impl.getCurrentItemIndex(), timestamp);
        if (forceFlag) {
            impl.prepare();
            impl.updatePlayState(1, true);
        }
    }
}

/*
 * Stores an int plus two values so that one instance serves either a controller-side task or a
 * per-controller session task. The first constructor holds a SessionCommand and its Bundle for
 * run(MediaControllerImplBase). The second holds old and new Player.PositionInfo for
 * run(ControllerCb, int). Each run casts f and g back, so an instance only fits the method
 * matching its constructor.
 */
package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.Bundleable;
import androidx.media3.common.Player;

public final class k2_2 implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask {
    /**
     * Typed as Bundleable so it can take either a SessionCommand or a PositionInfo, both of which
     * the constructors assign here.
     */
    public final Bundleable f;
    public final Object g;
    public final int e;

    public k2_2(int i, SessionCommand sessionCommand, Bundle bundle) {
        this.e = i;
        this.f = sessionCommand;
        this.g = bundle;
    }

    public k2_2(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int i) {
        this.f = oldPosition;
        this.g = newPosition;
        this.e = i;
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) {
        MediaSessionImpl.PlayerListener.d((Player.PositionInfo) this.f, (Player.PositionInfo) this.g, this.e, controllerCb, i);
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        MediaControllerStub.c0(this.e, (SessionCommand) this.f, (Bundle) this.g, mediaControllerImplBase);
    }
}

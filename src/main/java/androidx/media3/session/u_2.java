package androidx.media3.session;

import android.app.PendingIntent;
import android.os.RemoteException;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Rating;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

import java.util.List;

import v2.SessionRequest;

/**
 * Holds one untyped payload and a selector, and each of six interface methods casts the payload to
 * its own type. The payload must match the one method a given instance is used for. Player and
 * listener paths take playback or track selection parameters. Session task paths take a list or a
 * Rating. Controller paths take a SurfaceCallback, a PendingIntent, a SessionRequest or a
 * Consumer.
 */
public final class u_2 implements ListenerSet.Event, MediaControllerImplBase.RemoteSessionTask, MediaSessionImpl.RemoteControllerTask, MediaSessionStub.SessionTask, Consumer, MediaSessionStub.ControllerPlayerTask {
    public final int e;
    public final Object f;

    public u_2(Object obj, int i) {
        this.e = i;
        this.f = obj;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        // Ignores the selector; the payload must be PlaybackParameters.
        MediaSessionStub.R0((PlaybackParameters) this.f, (PlayerWrapper) obj);
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        // Ignores the selector; the payload must be TrackSelectionParameters.
        MediaControllerImplBase.G0((TrackSelectionParameters) this.f, (Player.Listener) obj);
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        int kind = this.e;
        Object obj = this.f;
        switch (kind) {
            case 4:
                return MediaSessionStub.e0((List) obj, mediaSessionImpl, controllerInfo, i);
            // Any selector other than 4 treats the payload as a Rating and passes it to T.
            default:
                return MediaSessionStub.T((Rating) obj, mediaSessionImpl, controllerInfo, i);
        }
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        MediaControllerImplBase.SurfaceCallback.c((MediaControllerImplBase.SurfaceCallback) this.f, iMediaSession, i);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        int kind = this.e;
        Object obj = this.f;
        switch (kind) {
            case 2:
                // Selector 2 sends a PendingIntent; every other value casts the payload to
                // SessionRequest.
                MediaSessionImpl.c((PendingIntent) obj, controllerCb, i);
                return;
            default:
                MediaSessionImpl.r((SessionRequest) obj, controllerCb, i);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionStub.ControllerPlayerTask
    public final void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo) {
        // The payload must be a Consumer, which v0 gets together with the player wrapper and the
        // controller.
        MediaSessionStub.v0((Consumer) this.f, playerWrapper, controllerInfo);
    }
}

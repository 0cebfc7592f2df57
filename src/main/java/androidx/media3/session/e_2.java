/*
 * Holds only a case number yet implements six callback interfaces: bundle decoding, player
 * commands, a listener event, controller tasks, notification ids and remote controller tasks.
 * accept, fromBundle and the controller-task run each branch on the number on their own, while
 * invoke and getNotificationId ignore it. The remote-controller run passes the number on to
 * MediaSessionImpl.PlayerListener.b as an argument, so there it is data rather than a branch
 * selector.
 */
package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.Bundleable;
import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

public final class e_2 implements Bundleable.Creator, ListenerSet.Event, MediaControllerStub.ControllerTask, Consumer, DefaultMediaNotificationProvider.NotificationIdProvider, MediaSessionImpl.RemoteControllerTask {
    public final int e;

    public e_2(int caseId) {
        this.e = caseId;
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object value) {
        int caseId = this.e;
        PlayerWrapper playerWrapper = (PlayerWrapper) value;
        // 4 pauses, 5 stops, and every other number, such as 0 or 6, seeks to the previous item.
        switch (caseId) {
            case 4:
                playerWrapper.pause();
                return;
            case 5:
                playerWrapper.stop();
                return;
            default:
                playerWrapper.seekToPrevious();
                return;
        }
    }

    @Override // androidx.media3.common.Bundleable.Creator
    public Bundleable fromBundle(Bundle bundle) {
        int caseId = this.e;
        // 0, 7, 9 and 10 select specific decoders; any other value, for example 8, falls through
        // to SessionCommand.a.
        if (caseId == 0) {
            return ConnectionState.a(bundle);
        }
        if (caseId == 7) {
            return SessionTokenImplLegacy.a(bundle);
        }
        if (caseId == 9) {
            return LibraryResult.a(bundle);
        }
        if (caseId == 10) {
            return PlayerInfo.BundlingExclusions.a(bundle);
        }
        return SessionCommand.a(bundle);
    }

    @Override // androidx.media3.session.DefaultMediaNotificationProvider.NotificationIdProvider
    public int getNotificationId(MediaSession mediaSession) {
        return DefaultMediaNotificationProvider.Builder.a(mediaSession);
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        MediaControllerImplBase.n((Player.Listener) listener);
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase mediaControllerImplBase) {
        // Only 2 reports a rendered first frame directly; all other values go to
        // MediaControllerStub.V.
        switch (this.e) {
            case 2:
                mediaControllerImplBase.onRenderedFirstFrame();
                return;
            default:
                MediaControllerStub.V(mediaControllerImplBase);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int seq) {
        MediaSessionImpl.PlayerListener.b(this.e, controllerCb, seq);
    }
}

/*
 * Groups several small callbacks in one class, and the int selector chosen at construction decides
 * which action each interface method takes. As a player consumer it sends one navigation or clear
 * command to a PlayerWrapper. As a bundle creator it rebuilds one of three session types from a
 * Bundle. As a listener event or remote controller task it passes on a first-frame-rendered
 * notice. As a media item task it hands the wrapper, controller and item list to
 * MediaSessionStub.V0.
 */
package androidx.media3.session;

import android.os.Bundle;
import android.os.RemoteException;

import androidx.media3.common.Bundleable;
import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

import java.util.List;

public final class t3_2 implements MediaSessionImpl.RemoteControllerTask, Consumer, MediaSessionStub.MediaItemPlayerTask, Bundleable.Creator, ListenerSet.Event {
    /**
     * Selector fixed at construction; the switches in accept and fromBundle read it, and the other
     * methods give the same result for every value.
     */
    public final int e;

    public t3_2(int i) {
        this.e = i;
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object obj) {
        int i = this.e;
        // The argument must be a PlayerWrapper, or the cast throws ClassCastException before any
        // switch branch runs.
        Player player = (PlayerWrapper) obj;
        switch (i) {
            case 1:
                player.seekToNextMediaItem();
                return;
            case 3:
                player.clearMediaItems();
                return;
            case 4:
                player.seekToPreviousMediaItem();
                return;
            // Every selector other than 1, 3 and 4 lands here, so kinds 0 and 2 both seek back.
            default:
                player.seekBack();
                return;
        }
    }

    @Override // androidx.media3.common.Bundleable.Creator
    public Bundleable fromBundle(Bundle bundle) {
        switch (this.e) {
            case 6:
                return LibraryResult.c(bundle);
            case 7:
            // Kind 7 and any unlisted value, for example 9, rebuild SessionCommands from the
            // bundle.
            default:
                return SessionCommands.a(bundle);
            case 8:
                return MediaLibraryService.LibraryParams.a(bundle);
        }
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object obj) {
        switch (this.e) {
            default:
                ((Player.Listener) obj).onRenderedFirstFrame();
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        switch (this.e) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                controllerCb.onRenderedFirstFrame(i);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionStub.MediaItemPlayerTask
    public void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo, List mediaItem) {
        switch (this.e) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                MediaSessionStub.V0(playerWrapper, controllerInfo, mediaItem);
                return;
        }
    }
}

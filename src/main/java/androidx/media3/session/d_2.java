/*
 * Holds nothing but a case number, yet serves as five different callbacks: a bundle decoder, a
 * player consumer, two kinds of player task and a notification id provider. Only fromBundle and
 * accept branch on the case number, and each does its own matching, so the same number can mean
 * different things in each. The other three interface methods behave the same for every instance.
 */
package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.Bundleable;
import androidx.media3.common.util.Consumer;

import java.util.List;

public final class d_2 implements Bundleable.Creator, MediaSessionStub.MediaItemsWithStartPositionPlayerTask, Consumer, MediaSessionStub.MediaItemPlayerTask, DefaultMediaNotificationProvider.NotificationIdProvider {
    public final int e;

    public d_2(int caseId) {
        this.e = caseId;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object value) {
        int caseId = this.e;
        PlayerWrapper playerWrapper = (PlayerWrapper) value;
        // Case 4 seeks to the next item, cases 2 and 3 go to static helpers, and any other number
        // prepares the player.
        switch (caseId) {
            case 2:
                MediaSessionStub.n1(playerWrapper);
                return;
            case 3:
                MediaSessionStub.d1(playerWrapper);
                return;
            case 4:
                playerWrapper.seekToNext();
                return;
            default:
                playerWrapper.prepare();
                return;
        }
    }

    @Override // androidx.media3.common.Bundleable.Creator
    public final Bundleable fromBundle(Bundle bundle) {
        int caseId = this.e;
        // Checked as a chain: 0, 8, 9, 10 and 12 each pick a decoder; every other number, for
        // example 1 or 11, falls through to SessionResult.a.
        if (caseId == 0) {
            return ConnectionRequest.a(bundle);
        }
        if (caseId == 8) {
            return PlayerInfo.a(bundle);
        }
        if (caseId == 9) {
            return SessionTokenImplBase.a(bundle);
        }
        if (caseId == 10) {
            return CommandButton.a(bundle);
        }
        if (caseId == 12) {
            return LibraryResult.b(bundle);
        }
        return SessionResult.a(bundle);
    }

    @Override // androidx.media3.session.DefaultMediaNotificationProvider.NotificationIdProvider
    public final int getNotificationId(MediaSession mediaSession) {
        return DefaultMediaNotificationProvider.a(mediaSession);
    }

    /**
     * Ignores the case number and passes all three arguments straight to MediaSessionStub.U.
     */
    @Override // androidx.media3.session.MediaSessionStub.MediaItemPlayerTask
    public final void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo, List list) {
        MediaSessionStub.U(playerWrapper, controllerInfo, list);
    }

    @Override // androidx.media3.session.MediaSessionStub.MediaItemsWithStartPositionPlayerTask
    public final void run(PlayerWrapper playerWrapper, MediaSession.MediaItemsWithStartPosition mediaItemsWithStartPosition) {
        int caseId = this.e;
        MediaUtils.setMediaItemsWithStartIndexAndPosition(playerWrapper, mediaItemsWithStartPosition);
    }
}

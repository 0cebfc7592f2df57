package androidx.media3.session;

import androidx.media3.common.util.Consumer;

/**
 * Carries an int and a flag. As a player consumer it sends the flag to MediaSessionStub.b0 when
 * the int is 0 and to w0 otherwise. As a remote controller task it passes both values to
 * MediaSessionImpl.PlayerListener.u, so there the int is data rather than only a selector.
 */
public final class v3_2 implements MediaSessionImpl.RemoteControllerTask, Consumer {
    public final int e;
    public final boolean f;

    /**
     * Takes the int first; the second constructor takes the same two values in the opposite order
     * and fills the fields identically.
     */
    public v3_2(int i, boolean flag) {
        this.e = i;
        this.f = flag;
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object obj) {
        int i = this.e;
        boolean flag = this.f;
        PlayerWrapper playerWrapper = (PlayerWrapper) obj;
        switch (i) {
            case 0:
                MediaSessionStub.b0(flag, playerWrapper);
                return;
            // Any int other than 0 sends the flag to w0.
            default:
                MediaSessionStub.w0(flag, playerWrapper);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int i) {
        // The int goes in first, whatever value it holds.
        MediaSessionImpl.PlayerListener.u(this.e, this.f, controllerCb, i);
    }

    /**
     * Takes the flag first; the result equals v3_2(i, flag).
     */
    public v3_2(boolean flag, int i) {
        this.e = i;
        this.f = flag;
    }
}

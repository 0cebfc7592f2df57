/*
 * Carries one int value and a selector. As a player consumer it passes the value and the
 * PlayerWrapper to MediaSessionStub.c1 when the selector is 1 and to h0 otherwise. As a listener
 * event it passes the value and the listener to MediaControllerImplBase.k, whatever the selector.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

public final class t_2 implements ListenerSet.Event, Consumer {
    public final int e;
    public final int f;

    /**
     * Takes the value first and the selector second, then stores them the other way round, so
     * callers must keep this argument order.
     */
    public t_2(int value, int kind) {
        this.e = kind;
        this.f = value;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        int kind = this.e;
        int value = this.f;
        PlayerWrapper playerWrapper = (PlayerWrapper) obj;
        switch (kind) {
            case 1:
                MediaSessionStub.c1(value, playerWrapper);
                return;
            // Selectors other than 1, such as 0, reach h0.
            default:
                MediaSessionStub.h0(value, playerWrapper);
                return;
        }
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        switch (this.e) {
            default:
                MediaControllerImplBase.k(this.f, (Player.Listener) obj);
                return;
        }
    }
}

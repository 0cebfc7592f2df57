/*
 * Carries two ints for two callback kinds. As a ListenerSet event it forwards them to
 * MediaControllerImplBase.c with each Player.Listener. As a Consumer it forwards them to
 * MediaSessionStub.U0 with each PlayerWrapper. Both calls keep the constructor's order.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

public final class k1_2 implements ListenerSet.Event, Consumer {
    public final int e;
    public final int f;

    public k1_2(int first, int second) {
        this.e = first;
        this.f = second;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        int e = this.e;
        int f = this.f;
        MediaControllerImplBase.c(e, f, (Player.Listener) obj);
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        MediaSessionStub.U0(this.e, this.f, (PlayerWrapper) obj);
    }
}

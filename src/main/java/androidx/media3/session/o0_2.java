/*
 * Delivers one PlayerInfo to each Player.Listener through one of four MediaControllerImplBase
 * methods, chosen by e. The mapping is 0 to D0, 1 to w, 2 to s0, and any other value to g0. Every
 * listener the ListenerSet invokes receives the same PlayerInfo object.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class o0_2 implements ListenerSet.Event {
    public final PlayerInfo f;
    public final int e;

    public o0_2(PlayerInfo playerInfo, int i) {
        this.e = i;
        this.f = playerInfo;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        switch (this.e) {
            case 0:
                MediaControllerImplBase.D0(this.f, (Player.Listener) obj);
                return;
            case 1:
                MediaControllerImplBase.w(this.f, (Player.Listener) obj);
                return;
            case 2:
                MediaControllerImplBase.s0(this.f, (Player.Listener) obj);
                return;
            default:
                MediaControllerImplBase.g0(this.f, (Player.Listener) obj);
                return;
        }
    }
}

/*
 * Delivers one PlayerInfo to each Player.Listener through one of six MediaControllerImplBase
 * methods, chosen by e. The mapping is 0 to X0, 1 to W0, 2 to F, 3 to e, 4 to A, and any other
 * value to p. The PlayerInfo and the choice are fixed at construction, so every listener the
 * ListenerSet invokes gets the same call with the same object.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class n0_2 implements ListenerSet.Event {
    public final PlayerInfo f;
    public final int e;

    public n0_2(PlayerInfo playerInfo, int i) {
        this.e = i;
        this.f = playerInfo;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        switch (this.e) {
            case 0:
                MediaControllerImplBase.X0(this.f, (Player.Listener) obj);
                return;
            case 1:
                MediaControllerImplBase.W0(this.f, (Player.Listener) obj);
                return;
            case 2:
                MediaControllerImplBase.F(this.f, (Player.Listener) obj);
                return;
            case 3:
                MediaControllerImplBase.e(this.f, (Player.Listener) obj);
                return;
            case 4:
                MediaControllerImplBase.A(this.f, (Player.Listener) obj);
                return;
            default:
                MediaControllerImplBase.p(this.f, (Player.Listener) obj);
                return;
        }
    }
}

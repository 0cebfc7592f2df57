/*
 * Delivers one PlayerInfo to each Player.Listener through one of six MediaControllerImplBase
 * methods, chosen by e. Values 0 to 4 pick j1, B, I0, e0 and m in that order; any other value
 * picks L. The same PlayerInfo object goes to every listener the ListenerSet invokes.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class m0_2 implements ListenerSet.Event {
    public final PlayerInfo f;
    /**
     * Fixed at construction, so one instance always dispatches to the same method, for example 2
     * always to I0.
     */
    public final int e;

    public m0_2(PlayerInfo playerInfo, int i) {
        this.e = i;
        this.f = playerInfo;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        switch (this.e) {
            case 0:
                MediaControllerImplBase.j1(this.f, (Player.Listener) obj);
                return;
            case 1:
                MediaControllerImplBase.B(this.f, (Player.Listener) obj);
                return;
            case 2:
                MediaControllerImplBase.I0(this.f, (Player.Listener) obj);
                return;
            case 3:
                MediaControllerImplBase.e0(this.f, (Player.Listener) obj);
                return;
            case 4:
                MediaControllerImplBase.m(this.f, (Player.Listener) obj);
                return;
            default:
                MediaControllerImplBase.L(this.f, (Player.Listener) obj);
                return;
        }
    }
}

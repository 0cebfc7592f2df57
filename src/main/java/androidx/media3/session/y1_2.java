package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

/**
 * Listener event bound to one legacy ControllerInfo. Selector 0 sends it with the listener to
 * MediaControllerImplLegacy.v, and any other selector sends it to j.
 */
public final class y1_2 implements ListenerSet.Event {
    public final int e;
    public final MediaControllerImplLegacy.ControllerInfo f;

    public y1_2(MediaControllerImplLegacy.ControllerInfo controllerInfo, int i) {
        this.e = i;
        this.f = controllerInfo;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        int i = this.e;
        MediaControllerImplLegacy.ControllerInfo controllerInfo = this.f;
        Player.Listener listener = (Player.Listener) obj;
        switch (i) {
            case 0:
                MediaControllerImplLegacy.v(controllerInfo, listener);
                return;
            // Selectors other than 0, such as 1, take this branch.
            default:
                MediaControllerImplLegacy.j(controllerInfo, listener);
                return;
        }
    }
}

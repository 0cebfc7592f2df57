package androidx.media3.session;

import androidx.media3.common.FlagSet;
import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

/**
 * Binds one legacy controller and forwards listener callbacks to it. Plain events go to
 * MediaControllerImplLegacy.r. Iteration-finished events go to p, together with the FlagSet of
 * events sent in that iteration.
 */
public final class w1_2 implements ListenerSet.IterationFinishedEvent, ListenerSet.Event {
    public final MediaControllerImplLegacy e;

    public w1_2(MediaControllerImplLegacy mediaControllerImplLegacy) {
        this.e = mediaControllerImplLegacy;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        // The object is cast to Player.Listener, so any other listener type throws.
        MediaControllerImplLegacy.r(this.e, (Player.Listener) obj);
    }

    @Override // androidx.media3.common.util.ListenerSet.IterationFinishedEvent
    public final void invoke(Object obj, FlagSet flagSet) {
        MediaControllerImplLegacy.p(this.e, (Player.Listener) obj, flagSet);
    }
}

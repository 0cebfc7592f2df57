/*
 * Captures a controller, a session command, its extras Bundle and an int. It replays them into
 * MediaControllerImplBase.O for each MediaController.Listener the Consumer receives.
 */
package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.util.Consumer;

public final class k0_2 implements Consumer {
    public final MediaControllerImplBase e;
    public final SessionCommand f;
    public final Bundle g;
    public final int h;

    /**
     * The int comes first in the parameter list but is passed last to O.
     */
    public k0_2(int i, SessionCommand sessionCommand, Bundle bundle, MediaControllerImplBase mediaControllerImplBase) {
        this.e = mediaControllerImplBase;
        this.f = sessionCommand;
        this.g = bundle;
        this.h = i;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        MediaControllerImplBase.O(this.e, this.f, this.g, this.h, (MediaController.Listener) obj);
    }
}

/*
 * Disposing this handle calls removeCallbacks with the stored Runnable f on the e member of the
 * given f_2.
 */
package i5;

import app.ui.coroutines.DisposableHandle;

public final class c_2 implements DisposableHandle {
    public final f_2 e;
    public final Runnable f;

    public c_2(f_2 handler, Runnable block) {
        this.e = handler;
        this.f = block;
    }

    @Override
    public final void dispose() {
        this.e.e.removeCallbacks(this.f);
    }
}

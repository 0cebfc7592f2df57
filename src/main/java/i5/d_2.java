/*
 * Runnable that, when run, resumes the stored cancellable continuation with Unit through
 * resumeUndispatched. It passes the HandlerContext as the dispatcher, so the resume can run
 * directly on the current thread.
 */
package i5;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.android.HandlerContext;

import kotlin.Unit;

public final class d_2 implements Runnable {
    public final CancellableContinuation e;
    public final HandlerContext f;

    public d_2(CancellableContinuationImpl continuation, HandlerContext context) {
        this.e = continuation;
        this.f = context;
    }

    @Override
    public final void run() {
        Unit unit = Unit.INSTANCE;
        this.e.resumeUndispatched(this.f, unit);
    }
}

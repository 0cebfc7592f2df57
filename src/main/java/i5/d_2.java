package i5;

import app.ui.coroutines.CancellableContinuation;
import app.ui.coroutines.CancellableContinuationImpl;

import kotlin.Unit;

public final class d_2 implements Runnable {
    public final CancellableContinuation e;
    public final f_2 f;

    public d_2(CancellableContinuationImpl continuation, f_2 context) {
        this.e = continuation;
        this.f = context;
    }

    @Override
    public final void run() {
        Unit unit = Unit.INSTANCE;
        // Passing f as the dispatcher lets the continuation resume inside this run() without
        // another dispatch.
        this.e.resumeUndispatched(this.f, unit);
    }
}

/*
 * Resumption record for the static ProofOfPlayTracker.getScreenId. When the coroutine resumes,
 * invokeSuspend saves the delivered value, sets the label's sign bit and calls getScreenId again
 * with this object, returning whatever that call returns.
 */
package app.playback;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(c = "io.brararen.service.ProofOfPlayTracker", f = "ProofOfPlayTracker.kt", l = {314}, m = "getScreenId")
public final class GetScreenIdContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final ProofOfPlayTracker this$0;

    public GetScreenIdContinuation(ProofOfPlayTracker tracker, Continuation<? super GetScreenIdContinuation> continuation) {
        super((Continuation)continuation);
        this.this$0 = tracker;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        return ProofOfPlayTracker.getScreenId(this.this$0, this);
    }
}

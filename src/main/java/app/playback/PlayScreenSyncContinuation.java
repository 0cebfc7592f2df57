/*
 * Resumption record for ZonePlayerImpl.playScreenSyncContentById. invokeSuspend stores the
 * delivered value, flags the label and re-enters that method with itself. A completed value comes
 * back wrapped in a kotlin Result, and a pause comes back unwrapped.
 */
package app.playback;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(c = "io.brararen.service.ZonePlayerImpl", f = "ZonePlayerImpl.kt", l = {4568, 4581}, m = "playScreenSyncContentById-0E7RQCE")
public final class PlayScreenSyncContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final ZonePlayerImpl this$0;

    public PlayScreenSyncContinuation(ZonePlayerImpl zonePlayer, Continuation<? super PlayScreenSyncContinuation> continuation) {
        super((Continuation)continuation);
        this.this$0 = zonePlayer;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        Object outcome = this.this$0.playScreenSyncContentById(this);
        // The suspension marker must be returned as is, because wrapping it in a Result would hide
        // the pause from the caller.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new Result<>(outcome);
    }
}

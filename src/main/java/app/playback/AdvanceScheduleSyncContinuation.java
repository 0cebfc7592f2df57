/*
 * Holds the suspended state of an advanceSynced call on a ZonePlayerImpl. When the coroutine
 * resumes, invokeSuspend stores the delivered value and flags the label. It then re-enters the
 * static advanceSynced with this same object, so that call can carry on from its saved label.
 */
package app.playback;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(c = "io.brararen.service.ZonePlayerImpl", f = "ZonePlayerImpl.kt", l = {4801, 4809, 4822, 4832}, m = "advanceScheduleSync")
public final class AdvanceScheduleSyncContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final ZonePlayerImpl this$0;

    public AdvanceScheduleSyncContinuation(ZonePlayerImpl zonePlayer, Continuation<? super AdvanceScheduleSyncContinuation> continuation) {
        super((Continuation)continuation);
        this.this$0 = zonePlayer;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        return ZonePlayerImpl.advanceSynced(this.this$0, this);
    }
}

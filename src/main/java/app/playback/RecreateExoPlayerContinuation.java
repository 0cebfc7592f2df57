/*
 * Resumption record for the static ZonePlayerImpl.recreateExoPlayer. L$0 and L$1 give that method
 * room to keep the player and an ExoPlayer instance while suspended. invokeSuspend stores the
 * delivered value, flags the label and re-enters recreateExoPlayer with this object.
 */
package app.playback;

import androidx.media3.exoplayer.ExoPlayer;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(c = "io.brararen.service.ZonePlayerImpl", f = "ZonePlayerImpl.kt", l = {545, 556, 561}, m = "recreateExoPlayer")
public final class RecreateExoPlayerContinuation extends ContinuationImpl {
    public ZonePlayerImpl L$0;
    public ExoPlayer L$1;
    public int label;
    public Object result;
    public final ZonePlayerImpl this$0;

    public RecreateExoPlayerContinuation(ZonePlayerImpl zonePlayer, Continuation<? super RecreateExoPlayerContinuation> continuation) {
        super((Continuation)continuation);
        this.this$0 = zonePlayer;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        return ZonePlayerImpl.recreateExoPlayer(this.this$0, null, this);
    }
}

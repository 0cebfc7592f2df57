/*
 * Resumption record for VideoCacheManager.preloadAllMedia. The L$0 and L$1 fields give that method
 * room to keep the manager and a list while suspended. invokeSuspend saves the delivered value,
 * sets the label's sign bit and calls preloadAllMedia again with this object.
 */
package app.playback;

import java.util.List;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(c = "io.brararen.service.VideoCacheManager", f = "VideoCacheManager.kt", l = {280, 281}, m = "preloadAllMedia")
public final class PreloadAllMediaContinuation extends ContinuationImpl {
    public VideoCacheManager L$0;
    public List L$1;
    public int label;
    public Object result;
    public final VideoCacheManager this$0;

    public PreloadAllMediaContinuation(VideoCacheManager videoCacheManager, Continuation<? super PreloadAllMediaContinuation> continuation) {
        super((Continuation)continuation);
        this.this$0 = videoCacheManager;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.preloadAllMedia(null, null, this);
    }
}

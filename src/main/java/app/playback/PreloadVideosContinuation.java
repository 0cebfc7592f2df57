/*
 * Resumption record for VideoCacheManager.preloadVideos. Its fields give that method room to keep
 * the manager, an iterator and the current string while suspended. invokeSuspend stores the
 * delivered value, flags the label and calls preloadVideos again with itself.
 */
package app.playback;

import java.util.Iterator;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(c = "io.brararen.service.VideoCacheManager", f = "VideoCacheManager.kt", l = {252}, m = "preloadVideos")
public final class PreloadVideosContinuation extends ContinuationImpl {
    public VideoCacheManager L$0;
    public Iterator L$1;
    public String L$2;
    public int label;
    public Object result;
    public final VideoCacheManager this$0;

    public PreloadVideosContinuation(VideoCacheManager videoCacheManager, Continuation<? super PreloadVideosContinuation> continuation) {
        super((Continuation)continuation);
        this.this$0 = videoCacheManager;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.preloadVideos(null, this);
    }
}

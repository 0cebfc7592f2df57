/*
 * Resumption record for the static ZonePlayerManager.preDownloadLayoutMedia. Besides the usual
 * label and result, its fields give that method room to keep the manager, the layout, an iterator
 * over its items and the current ZoneContentItem while suspended. invokeSuspend flags the label
 * and re-enters the method with this object.
 */
package app.playback;

import io.brararen.domain.model.Layout;
import io.brararen.domain.model.ZoneContentItem;

import java.util.Iterator;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(c = "io.brararen.service.ZonePlayerManagerImpl", f = "ZonePlayerManagerImpl.kt", l = {530, 541}, m = "preDownloadLayoutMedia")
public final class PreDownloadLayoutContinuation extends ContinuationImpl {
    public ZonePlayerManager L$0;
    public Layout L$1;
    public Iterator L$2;
    public ZoneContentItem L$3;
    public int label;
    public Object result;
    public final ZonePlayerManager this$0;

    public PreDownloadLayoutContinuation(ZonePlayerManager manager, Continuation<? super PreDownloadLayoutContinuation> continuation) {
        super((Continuation)continuation);
        this.this$0 = manager;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        return ZonePlayerManager.preDownloadLayoutMedia(null, this.this$0, this);
    }
}

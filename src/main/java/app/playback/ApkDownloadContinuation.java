/*
 * Resumption record for the suspending ApkCache.downloadApk call. invokeSuspend saves the
 * delivered value, marks the label and calls downloadApk again with itself. A finished value is
 * wrapped in a kotlin Result, while the suspension marker is passed straight through.
 */
package app.playback;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(c = "io.brararen.service.ApkDownloadManager", f = "ApkDownloadManager.kt", l = {69}, m = "downloadApk-BWLJW6A")
public final class ApkDownloadContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final ApkCache this$0;

    public ApkDownloadContinuation(ApkCache apkCache, Continuation<? super ApkDownloadContinuation> continuation) {
        super((Continuation)continuation);
        this.this$0 = apkCache;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        Object outcome = this.this$0.downloadApk(null, null, null, this);
        // COROUTINE_SUSPENDED must reach the caller unwrapped, so the caller can see that the call
        // has paused again rather than produced a value.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new Result<>(outcome);
    }
}

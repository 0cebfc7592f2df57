/*
 * Suspend lambda that logs a screen rotation value through Timber at debug level and finishes
 * without suspending. create copies the captured rotation into a fresh instance bound to the given
 * continuation. invoke then runs that new instance's body, not this one.
 */
package io.brararen;

import kotlinx.coroutines.CoroutineScope;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import timber.log.Timber;

@DebugMetadata(c = "io.brararen.MainActivity$onCreate$4$1$1", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class RotationLogger extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Integer rotation;

    public RotationLogger(Integer num, Continuation<? super RotationLogger> continuation) {
        super(2, (Continuation) continuation);
        this.rotation = num;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new RotationLogger(this.rotation, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The first argument is cast to CoroutineScope, so a caller passing anything else gets a
        // ClassCastException.
        return ((RotationLogger) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // If the lambda was resumed with a failed result, the failure is rethrown here before
        // anything is logged.
        ResultKt.throwOnFailure(obj);
        // A null rotation is concatenated as the text null, for example "Screen rotation updated:
        // null degrees".
        Timber.Forest.d("Screen rotation updated: " + this.rotation + " degrees");
        return Unit.INSTANCE;
    }
}

/*
 * Coroutine body that asks a FocusRequester for focus when it is launched. Its debug metadata
 * reports it as invokeSuspend in AppUpdateDialog.kt, so stack traces point there.
 */
package app.ui.component;

import androidx.compose.ui.focus.FocusRequester;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

@DebugMetadata(c = "io.brararen.ui.component.AppUpdateDialogKt$ReadyToInstallDialog$1$1$1$1$1$1", f = "AppUpdateDialog.kt", l = {}, m = "invokeSuspend")
public final class RequestFocusCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
  public final FocusRequester requester;

  public RequestFocusCoroutine(FocusRequester requester, Continuation<? super RequestFocusCoroutine> completion) {
    super(2, (Continuation) completion);
    this.requester = requester;
  }

  @Override
  public Continuation<Unit> create(Object value, Continuation<?> completion) {
    // Builds a fresh instance that shares the same requester; the value argument plays no part.
    return (Continuation<Unit>) (Continuation) new RequestFocusCoroutine(this.requester, (Continuation) completion);
  }

  @Override
  public Object invoke(Object coroutineScope, Object completion) {
    // Creates a new instance and runs its body at once. The body has no suspension point, so the
    // whole coroutine completes within this single call and returns Unit.
    return ((RequestFocusCoroutine) (Object) create((CoroutineScope) coroutineScope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public Object invokeSuspend(Object $result) {
    CoroutineSingletons $triage = CoroutineSingletons.COROUTINE_SUSPENDED;
    // If the coroutine was resumed with a failure, this rethrows it before any focus request is
    // made.
    ResultKt.throwOnFailure($result);
    this.requester.requestFocus();
    return Unit.INSTANCE;
  }
}

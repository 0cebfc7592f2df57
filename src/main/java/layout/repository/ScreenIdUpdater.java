package layout.repository;

import androidx.datastore.preferences.core.MutablePreferences;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Suspend lambda that stores screenId in the preferences passed as its first argument.
 */
@DebugMetadata(c = "io.brararen.data.repository.ApiSettingsRepository$updateScreenId$2", f = "ApiSettingsRepository.kt", l = {}, m = "invokeSuspend")
public final class ScreenIdUpdater extends SuspendLambda implements Function2 {
	public Object receiver;
	public final String screenId;

	public ScreenIdUpdater(final String screenId, final Continuation<? super ScreenIdUpdater> continuation) {
		super(2, (Continuation) continuation);
		this.screenId = screenId;
	}

	@Override
	public final Continuation<Unit> create(final Object value, final Continuation<?> continuation) {
		final ScreenIdUpdater updater = new ScreenIdUpdater(this.screenId, (Continuation) continuation);
		updater.receiver = value;
		return (Continuation<Unit>) (Continuation) updater;
	}

	@Override
	public final Object invoke(Object preferences, Object continuation) {
		return ((ScreenIdUpdater) (Object) this.create((MutablePreferences) preferences, (Continuation<?>) continuation)).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public final Object invokeSuspend(Object result) {
		final Object value = CoroutineSingletons.COROUTINE_SUSPENDED;
		// Rethrows if resumed with a failure. The body never suspends, so Unit is returned at
		// once.
		ResultKt.throwOnFailure(result);
		((MutablePreferences) this.receiver).set(ApiSettingsRepository.PreferenceKeys.screenIdKey, this.screenId);
		return Unit.INSTANCE;
	}
}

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
 * Suspend lambda that writes the rotation into the preferences passed as its first argument.
 */
@DebugMetadata(c = "io.brararen.data.repository.ApiSettingsRepository$updateScreenRotation$2", f = "ApiSettingsRepository.kt", l = {}, m = "invokeSuspend")
public final class ScreenRotationUpdater extends SuspendLambda implements Function2 {
	public Object receiver;
	public final Integer rotation;

	public ScreenRotationUpdater(final Integer rotation, final Continuation<? super ScreenRotationUpdater> continuation) {
		super(2, (Continuation) continuation);
		this.rotation = rotation;
	}

	@Override
	public final Continuation<Unit> create(final Object value, final Continuation<?> continuation) {
		final ScreenRotationUpdater updater = new ScreenRotationUpdater(this.rotation, (Continuation) continuation);
		updater.receiver = value;
		return (Continuation<Unit>) (Continuation) updater;
	}

	@Override
	public final Object invoke(Object preferences, Object continuation) {
		return ((ScreenRotationUpdater) (Object) this.create((MutablePreferences) preferences, (Continuation<?>) continuation)).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public final Object invokeSuspend(Object result) {
		final Object value = CoroutineSingletons.COROUTINE_SUSPENDED;
		// Rethrows if resumed with a failure. Nothing here suspends.
		ResultKt.throwOnFailure(result);
		final MutablePreferences mutablePreferences = (MutablePreferences) this.receiver;
		final Integer rotation = this.rotation;
		// A null rotation removes the stored key instead of writing a value.
		if (rotation != null) {
			mutablePreferences.set(ApiSettingsRepository.PreferenceKeys.screenRotationKey, rotation);
		} else {
			mutablePreferences.remove(ApiSettingsRepository.PreferenceKeys.screenRotationKey);
		}
		return Unit.INSTANCE;
	}
}

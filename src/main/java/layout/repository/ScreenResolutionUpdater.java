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
 * Suspend lambda that writes the screen width and height into the preferences passed as its first
 * argument.
 */
@DebugMetadata(c = "io.brararen.data.repository.ApiSettingsRepository$updateScreenResolution$2", f = "ApiSettingsRepository.kt", l = {}, m = "invokeSuspend")
public final class ScreenResolutionUpdater extends SuspendLambda implements Function2 {
	public Object receiver;
	public final Integer width;
	public final Integer height;

	public ScreenResolutionUpdater(final Integer width, final Integer height, final Continuation<? super ScreenResolutionUpdater> continuation) {
		super(2, (Continuation) continuation);
		this.width = width;
		this.height = height;
	}

	@Override
	public final Continuation<Unit> create(final Object value, final Continuation<?> continuation) {
		final ScreenResolutionUpdater updater = new ScreenResolutionUpdater(this.width, this.height, (Continuation) continuation);
		updater.receiver = value;
		return (Continuation<Unit>) (Continuation) updater;
	}

	@Override
	public final Object invoke(Object preferences, Object continuation) {
		return ((ScreenResolutionUpdater) (Object) this.create((MutablePreferences) preferences, (Continuation<?>) continuation)).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public final Object invokeSuspend(Object result) {
		final Object value = CoroutineSingletons.COROUTINE_SUSPENDED;
		// Rethrows if resumed with a failure. Nothing here suspends.
		ResultKt.throwOnFailure(result);
		final MutablePreferences mutablePreferences = (MutablePreferences) this.receiver;
		final Integer width = this.width;
		// A null dimension removes its key instead of storing a value. Width and height are
		// handled separately, so one can be cleared while the other is set.
		if (width != null) {
			mutablePreferences.set(ApiSettingsRepository.PreferenceKeys.screenResolutionWidthKey, width);
		} else {
			mutablePreferences.remove(ApiSettingsRepository.PreferenceKeys.screenResolutionWidthKey);
		}
		final Integer height = this.height;
		if (height != null) {
			mutablePreferences.set(ApiSettingsRepository.PreferenceKeys.screenResolutionHeightKey, height);
		} else {
			mutablePreferences.remove(ApiSettingsRepository.PreferenceKeys.screenResolutionHeightKey);
		}
		return Unit.INSTANCE;
	}
}

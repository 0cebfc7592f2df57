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
 * Suspend lambda that removes the code, its expiry and the registration URL from the preferences
 * passed as its first argument.
 */
@DebugMetadata(c = "io.brararen.data.repository.DeviceRegistrationRepository$clearRegistrationData$2", f = "DeviceRegistrationRepository.kt", l = {}, m = "invokeSuspend")
public final class RegistrationDataClearer extends SuspendLambda implements Function2 {
	public Object receiver;

	/** Not meant to be called; always throws. */
	public RegistrationDataClearer() {
		super(0);
		throw null;
	}

	public RegistrationDataClearer(final int arity, final Continuation continuation) {
		super(arity, continuation);
	}

	@Override
	public final Continuation<Unit> create(final Object value, final Continuation<?> continuation) {
		final RegistrationDataClearer clearer = new RegistrationDataClearer(2, continuation);
		clearer.receiver = value;
		return (Continuation<Unit>) (Continuation) clearer;
	}

	@Override
	public final Object invoke(Object preferences, Object continuation) {
		return ((RegistrationDataClearer) (Object) this.create((MutablePreferences) preferences, (Continuation<?>) continuation)).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public final Object invokeSuspend(Object result) {
		final Object value = CoroutineSingletons.COROUTINE_SUSPENDED;
		// Rethrows if resumed with a failure. The three removals run without suspending, so Unit
		// is returned at once.
		ResultKt.throwOnFailure(result);
		final MutablePreferences mutablePreferences = (MutablePreferences) this.receiver;
		mutablePreferences.remove(DeviceRegistrationRepository.PreferenceKeys.currentCodeKey);
		mutablePreferences.remove(DeviceRegistrationRepository.PreferenceKeys.codeExpiresAtKey);
		mutablePreferences.remove(DeviceRegistrationRepository.PreferenceKeys.registrationUrlKey);
		return Unit.INSTANCE;
	}
}

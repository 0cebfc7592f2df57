package layout.repository;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

import java.io.Serializable;

/**
 * Holds the state of a suspended syncEvents call. The spilled fields keep the values it needs
 * across its suspension points.
 */
@DebugMetadata(c = "io.brararen.data.repository.ProofOfPlayRepository", f = "ProofOfPlayRepository.kt", l = {79, 87, 118, 126,
        132}, m = "syncEvents-gIAlu-s")
public final class SyncEventsContinuation extends ContinuationImpl {
	public Object spilledValue;
	public Object spilledOther;
	public int spilledNumber;
	public Object result;
	public int label;
	public final ProofOfPlayRepository repository;

	public SyncEventsContinuation(final ProofOfPlayRepository repository, final Continuation<? super SyncEventsContinuation> continuation) {
		super((Continuation) continuation);
		this.repository = repository;
	}

	@Override
	public final Object invokeSuspend(final Object result) {
		this.result = result;
		// sign bit marks the call as a resumption
		this.label |= Integer.MIN_VALUE;
		// Passes this continuation back in so the call picks up from the saved label.
		final Serializable outcome = this.repository.syncEvents(0, this);
		// The suspended marker is passed up unchanged. Any other outcome is boxed in a Result for
		// the caller.
		if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
			return outcome;
		}
		return new Result<>(outcome);
	}
}

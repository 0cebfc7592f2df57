package layout.repository;

import io.brararen.domain.model.Layout;
import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

import java.io.Serializable;

/**
 * Holds the state of a suspended createLayout call. The fields keep the values it needs across its
 * suspension points.
 */
@DebugMetadata(c = "io.brararen.data.repository.LayoutRepositoryImpl", f = "LayoutRepositoryImpl.kt", l = {93, 97, 107}, m = "createLayout-gIAlu-s")
public final class LayoutCreateContinuation extends ContinuationImpl {
	public LayoutRepositoryImpl spilledRepository;
	public Layout layout;
	public Object spilledValue;
	public Object result;
	public int label;
	public final LayoutRepositoryImpl repository;

	public LayoutCreateContinuation(final LayoutRepositoryImpl repository, final Continuation<? super LayoutCreateContinuation> continuation) {
		super((Continuation) continuation);
		this.repository = repository;
	}

	@Override
	public final Object invokeSuspend(final Object result) {
		this.result = result;
		// sign bit marks the call as a resumption
		this.label |= Integer.MIN_VALUE;
		// Passes this continuation back in so the call picks up from the saved label.
		final Serializable outcome = this.repository.createLayout(null, this);
		// The suspended marker is passed up unchanged. Any other outcome is boxed in a Result for
		// the caller.
		if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
			return outcome;
		}
		return new Result<>(outcome);
	}
}

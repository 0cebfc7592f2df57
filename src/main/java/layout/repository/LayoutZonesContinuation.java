package layout.repository;

import io.brararen.data.local.entity.ZoneEntity;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

import java.util.Collection;
import java.util.Iterator;

/**
 * Holds the state of a suspended loadZonesForLayout call, including the zone iterator, the current
 * zone and the collection being filled.
 */
@DebugMetadata(c = "io.brararen.data.repository.LayoutRepositoryImpl", f = "LayoutRepositoryImpl.kt", l = {208, 213}, m = "loadZonesForLayout")
public final class LayoutZonesContinuation extends ContinuationImpl {
	public LayoutRepositoryImpl spilledRepository;
	public Object spilledValue;
	public Iterator iterator;
	public ZoneEntity zone;
	public Collection destination;
	public Object result;
	public int label;
	public final LayoutRepositoryImpl repository;

	public LayoutZonesContinuation(final LayoutRepositoryImpl repository, final Continuation<? super LayoutZonesContinuation> continuation) {
		super((Continuation) continuation);
		this.repository = repository;
	}

	@Override
	public final Object invokeSuspend(final Object result) {
		this.result = result;
		// sign bit marks the call as a resumption
		this.label |= Integer.MIN_VALUE;
		// The result is returned as is, including the suspended marker.
		return LayoutRepositoryImpl.loadZonesForLayout(this.repository, null, this);
	}
}

package app.playback;

import io.brararen.domain.model.Layout;
import k5.d0_2;
import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Controls playback of a layout and exposes its observable state.
 */
public interface ZonePlayerHandle {

    // ── Observable State ──────────────────────────────────────────────────────

    d0_2 getZoneStates();

    d0_2 getBuffering();

    d0_2 getErrors();

    d0_2 getPlaybackState();

    // ── Suspend Operations ────────────────────────────────────────────────────

    Object pause(Continuation<? super Unit> $completion);

    Object resume(Continuation<? super Unit> $completion);

    Object stop(Continuation<? super Result<Unit>> $completion);

    Object reconnect(Continuation<? super Result<Unit>> $completion);

    Object playLayout(Layout layout, Continuation<? super Result<Unit>> $completion);
}

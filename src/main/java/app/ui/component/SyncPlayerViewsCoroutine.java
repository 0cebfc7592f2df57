/*
 * Coroutine body that attaches two ExoPlayers to two PlayerViews according to an active flag, so
 * that view A shows the active player and view B shows the other. Each run reads the five Compose
 * states once and does nothing unless both views exist. A view's player is replaced only when it
 * differs by reference, and each replacement is logged with the new player's hash and the flag.
 */
package app.ui.component;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import app.util.AppLogger;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

@DebugMetadata(c = "io.brararen.ui.component.ZoneContainerKt$ZoneContainer$6$3$3$1$1$1$1$1", f = "ZoneContainer.kt", l = {}, m = "invokeSuspend")
public final class SyncPlayerViewsCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
  // The view states may hold null until the views have been created.
  public final MutableState<PlayerView> viewA;
  public final MutableState<PlayerView> viewB;
  // True means playerA is active and goes to view A. False swaps the two players.
  public final MutableState<Boolean> isActive;
  public final State<ExoPlayer> playerA;
  public final State<ExoPlayer> playerB;

  public SyncPlayerViewsCoroutine(MutableState<PlayerView> viewA, MutableState<PlayerView> viewB, MutableState<Boolean> isActive, State<? extends ExoPlayer> playerA, State<? extends ExoPlayer> playerB, Continuation<? super SyncPlayerViewsCoroutine> completion) {
    super(2, (Continuation) completion);
    this.viewA = viewA;
    this.viewB = viewB;
    this.isActive = isActive;
    this.playerA = (State<ExoPlayer>) playerA;
    this.playerB = (State<ExoPlayer>) playerB;
  }

  @Override
  public Continuation<Unit> create(Object value, Continuation<?> completion) {
    // Makes a fresh instance bound to the same five states.
    return (Continuation<Unit>) (Continuation) (new SyncPlayerViewsCoroutine(this.viewA, this.viewB, this.isActive, this.playerA, this.playerB, (Continuation) completion));
  }

  @Override
  public Object invoke(Object coroutineScope, Object completion) {
    return ((SyncPlayerViewsCoroutine) (Object) create((CoroutineScope) coroutineScope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public Object invokeSuspend(Object $result) {
    CoroutineSingletons $triage = CoroutineSingletons.COROUTINE_SUSPENDED;
    ResultKt.throwOnFailure($result);
    PlayerView vA = this.viewA.getValue();
    PlayerView vB = this.viewB.getValue();
    // If either view is still missing, nothing is attached and the run ends.
    if (vA != null && vB != null) {
      // The active player goes to view A, the other one to view B
      ExoPlayer aPlayer = this.isActive.getValue().booleanValue() ? this.playerA.getValue() : this.playerB.getValue();
      // For example, with isActive false, view A gets playerB and view B gets playerA.
      ExoPlayer bPlayer = this.isActive.getValue().booleanValue() ? this.playerB.getValue() : this.playerA.getValue();
      // The reference check skips setPlayer and the log line when the view already holds the
      // wanted player, such as on a rerun with an unchanged flag.
      if (vA.getPlayer() != aPlayer) {
        vA.setPlayer(aPlayer);
        // A null player is logged as null instead of a hash.
        Integer aPlayerHash = (aPlayer != null) ? Integer.valueOf(aPlayer.hashCode()) : null;
        boolean active = this.isActive.getValue().booleanValue();
        AppLogger.logger.d("VIDEO: View A attached to player " + aPlayerHash + " (active=" + active + ")");
      }
      if (vB.getPlayer() != bPlayer) {
        vB.setPlayer(bPlayer);
        Integer bPlayerHash = (bPlayer != null) ? Integer.valueOf(bPlayer.hashCode()) : null;
        boolean active = this.isActive.getValue().booleanValue();
        AppLogger.logger.d("VIDEO: View B attached to player " + bPlayerHash + " (active=" + active + ")");
      }
    }
    return Unit.INSTANCE;
  }
}

package app.playback;

import io.brararen.domain.model.Zone;
import k5.d0_2;
import k5.q0_2;
import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Playback controller for a single zone.
 */
public interface ZonePlayerController {

    Zone getZone();

    d0_2 getLayoutFlow();
    d0_2 getContentFlow();
    q0_2 getSyncFlow();
    q0_2 getErrorFlow();
    q0_2 getRefreshFlow();
    d0_2 getStatusFlow();
    d0_2 getVolumeFlow();
    d0_2 getPositionFlow();
    d0_2 isPlaying();
    d0_2 getState();

    void play();
    void stopAll();
    Unit release();

    Object syncNow(Continuation<? super Result<Unit>> $completion);
    Object reconnect(Continuation<? super Result<Unit>> $completion);
    Object refresh(Continuation<? super Result<Unit>> $completion);

    void clearCache();

    void setScreenId(String screenId);

    Object skipToNext();

    Object seekToStart();

    boolean isActive();
}

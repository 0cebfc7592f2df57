/*
 * Abstract base that extends y1_2 and implements Delay. It hands invokeOnTimeout to Delay's
 * default implementation unless a subclass overrides it.
 */
package i5;

import app.ui.coroutines.Delay;
import app.ui.coroutines.DisposableHandle;
import app.ui.coroutines.y1_2;

import kotlin.coroutines.CoroutineContext;

public abstract class g_2 extends y1_2 implements Delay {
    @Override
    public DisposableHandle invokeOnTimeout(long timeMillis, Runnable block, CoroutineContext context) {
        return Delay.DefaultImpls.invokeOnTimeout(timeMillis, block, context);
    }
}

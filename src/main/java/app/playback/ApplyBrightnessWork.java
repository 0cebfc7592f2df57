package app.playback;

import android.view.Window;
import android.view.WindowManager;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import timber.log.Timber;

@DebugMetadata(c = "io.brararen.service.BrightnessController$applyWindowBrightnessValue$2", f = "BrightnessController.kt", l = {}, m = "invokeSuspend")
public final class ApplyBrightnessWork extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final float $brightness;
    public final BrightnessController this$0;

    public ApplyBrightnessWork(BrightnessController brightnessController, float brightness, Continuation<? super ApplyBrightnessWork> continuation) {
        super(2, (Continuation)continuation);
        this.this$0 = brightnessController;
        this.$brightness = brightness;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> continuation) {
        return (Continuation<Unit>)(Continuation)new ApplyBrightnessWork(this.this$0, this.$brightness, (Continuation)continuation);
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        return ((ApplyBrightnessWork)(Object)this.create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        ResultKt.throwOnFailure($result);
        Function0 windowProvider = this.this$0.windowProvider;
        Window window;
        if (windowProvider != null) {
            window = (Window)windowProvider.invoke();
        } else {
            window = null;
        }
        if (window == null) {
            Timber.Forest.w("Cannot apply brightness \u2014 no window available");
            return Unit.INSTANCE;
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.screenBrightness = this.$brightness;
        window.setAttributes(attributes);
        return Unit.INSTANCE;
    }
}

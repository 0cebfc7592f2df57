package app.di;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.UnsafeCasts;

import io.brararen.MainActivity;

/**
 * Injects MainActivity the first time onContextAvailable() runs.
 */
public final class ActivityInjectionListener implements OnContextAvailableListener {
  public final BaseActivity activity;

  public ActivityInjectionListener(BaseActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onContextAvailable(Context context) {
    // The flag makes injection run at most once, however often it is called. The cast below holds
    // only when the activity really is a MainActivity.
    if (!activity.injected) {
      activity.injected = true;
      ((MainActivityInjector) activity.generatedComponent()).injectMainActivity(UnsafeCasts.<MainActivity>unsafeCast(activity));
    }
  }
}

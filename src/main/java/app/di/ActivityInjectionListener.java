package app.di;

import dagger.hilt.internal.UnsafeCasts;

import io.brararen.MainActivity;

/**
 * Injects MainActivity the first time a() runs.
 */
public final class ActivityInjectionListener implements f.b_2 {
  public final BaseActivity activity;

  public ActivityInjectionListener(BaseActivity activity) {
    this.activity = activity;
  }

  @Override
  public void a() {
    // The flag makes injection run at most once, however often a() is called. The cast below holds
    // only when the activity really is a MainActivity.
    if (!activity.injected) {
      activity.injected = true;
      ((MainActivityInjector) activity.generatedComponent()).injectMainActivity(UnsafeCasts.<MainActivity>unsafeCast(activity));
    }
  }
}

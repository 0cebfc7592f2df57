/*
 * Retained-scope component that hands out activity builders bound to itself and keeps one retained
 * lifecycle object. The lifecycle is created on first request and then cached, so every caller of
 * getActivityRetainedLifecycle on this component sees the same instance.
 */
package app.di;

import dagger.internal.DoubleCheck;
import javax.inject.Provider;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;

public final class ActivityRetainedComponentImpl extends ActivityRetainedComponentBase {
  public final AppComponentImpl appComponent;

  public final ActivityRetainedComponentImpl activityRetainedComponentImpl;

  public final Provider<ActivityRetainedLifecycle> lifecycleProvider;

  public ActivityRetainedComponentImpl(AppComponentImpl appComponent) {
    this.activityRetainedComponentImpl = this;
    this.appComponent = appComponent;
    // DoubleCheck memoizes the provider, so the inner factory call runs at most once even with
    // concurrent callers.
    this.lifecycleProvider = DoubleCheck.provider(new ActivityRetainedLifecycleProvider<>());
  }

  @Override
  public ActivityComponentBuilder activityComponentBuilder() {
    return new ActivityBuilder(appComponent, activityRetainedComponentImpl);
  }

  @Override
  public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
    return lifecycleProvider.get();
  }

  public static final class ActivityRetainedLifecycleProvider<T> implements Provider<T> {
    @Override
    public T get() {
      // At its one use in this class, T is ActivityRetainedLifecycle, so this unchecked cast
      // matches.
      return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
    }
  }
}

/*
 * Base activity that owns the activity-scope component manager and ties the saved state holder to
 * the activity's life. The manager is created lazily, once. onCreate fills the holder's extras
 * when they are invalid, onDestroy clears the holder, and the view model factory is routed through
 * Hilt.
 */
package app.di;

import androidx.activity.ComponentActivity;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

public abstract class BaseActivity extends ComponentActivity implements GeneratedComponentManagerHolder {
  /**
   * Guards the one-time creation of the component manager across threads.
   */
  public final Object componentManagerLock = new Object();

  public volatile ActivityComponentManager activityComponentManager;

  public SavedStateHandleHolder savedStateHandleHolder;

  public boolean injected = false;

  public BaseActivity() {
    // Registered here, so the injection listener is in place before ComponentActivity reports the
    // context during onCreate.
    addOnContextAvailableListener(new ActivityInjectionListener(this));
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public final ActivityComponentManager componentManager() {
    // Double-checked locking: the volatile field lets later calls skip the lock, and the second
    // check stops two threads from each creating a manager.
    if (activityComponentManager == null) {
      synchronized (componentManagerLock) {
        if (activityComponentManager == null) {
          activityComponentManager = new ActivityComponentManager(this);
        }
      }
    }
    return activityComponentManager;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Skipped when the application holds no component manager; savedStateHandleHolder then stays
    // null, so onDestroy does nothing.
    if (getApplication() instanceof GeneratedComponentManager) {
      SavedStateHandleHolder holder = componentManager().getSavedStateHandleHolder();
      savedStateHandleHolder = holder;
      if (holder.isInvalid()) {
        holder.setExtras(getDefaultViewModelCreationExtras());
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (savedStateHandleHolder != null) {
      savedStateHandleHolder.clear();
    }
  }

  @Override
  public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Wraps the default factory in Hilt's, so @HiltViewModel classes come from the view model
    // component and other classes fall back to the default one.
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }
}

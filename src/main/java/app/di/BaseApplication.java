/*
 * Base application that creates the app-wide component on first use and injects the application
 * into it once, at the start of onCreate. The supplier builds the component around this
 * application's context when the manager first asks for it.
 */
package app.di;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import io.brararen.BrararenApplication;

public abstract class BaseApplication extends Application implements GeneratedComponentManagerHolder {
  public final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return new AppComponentImpl(new ApplicationContextModule(BaseApplication.this));
    }
  });

  public boolean injected = false;

  @Override
  public final Object generatedComponent() {
    return componentManager.generatedComponent();
  }

  @Override
  public final GeneratedComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public void onCreate() {
    // Injection runs before super.onCreate, so the injected fields are set by the time the rest of
    // startup runs; the flag limits it to one run.
    if (!injected) {
      injected = true;
      ((ApplicationInjector) generatedComponent()).injectApplication(UnsafeCasts.<BrararenApplication>unsafeCast(this));
    }
    super.onCreate();
  }
}

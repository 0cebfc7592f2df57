/*
 * Activity-scope component that injects MainActivity from app-level providers and hands out
 * builders for the narrower scopes. Each builder it returns gets the same app and retained
 * components, and the fragment builder also gets this component, so fragments build their view
 * model factory through it. The key set listed at the end decides which view model classes the
 * Hilt factory handles.
 */
package app.di;

import com.google.common.collect.ImmutableSet;

import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;

import io.brararen.MainActivity;

import java.util.Set;

public final class ActivityComponentImpl extends ActivityComponentBase {
  public final AppComponentImpl appComponent;

  public final ActivityRetainedComponentImpl activityRetainedComponent;

  public final ActivityComponentImpl activityComponentImpl;

  public ActivityComponentImpl(AppComponentImpl appComponent,
      ActivityRetainedComponentImpl activityRetainedComponent) {
    // Kept as a field so child builders can be given this component as their parent.
    this.activityComponentImpl = this;
    this.appComponent = appComponent;
    this.activityRetainedComponent = activityRetainedComponent;
  }

  @Override
  public void injectMainActivity(MainActivity mainActivity) {
    // Each of the six assignments pulls one instance from an app-level provider; whether it is
    // shared or new depends on how that provider is scoped.
    mainActivity.screenStatusManager = appComponent.getScreenPlayerManagerProvider().get();
    mainActivity.apiSettingsRepository = appComponent.getApiSettingsRepositoryProvider().get();
    mainActivity.screenshotCaptureService = appComponent.getScreenInfoProviderProvider().get();
    mainActivity.proofOfPlayTracker = appComponent.getPlaybackManagerProvider().get();
    mainActivity.chargingStateMonitor = appComponent.getScreenshotCapturerProvider().get();
    mainActivity.brightnessController = appComponent.getPlayerStatusManagerProvider().get();
  }

  @Override
  public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
    // Pairs the key set with a fresh view model builder, so each view model created through this
    // factory gets its own view model component.
    return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelBuilder(appComponent, activityRetainedComponent));
  }

  @Override
  public ViewModelComponentBuilder getViewModelComponentBuilder() {
    return new ViewModelBuilder(appComponent, activityRetainedComponent);
  }

  @Override
  public FragmentComponentBuilder fragmentComponentBuilder() {
    return new FragmentBuilder(appComponent, activityRetainedComponent, activityComponentImpl);
  }

  @Override
  public ViewComponentBuilder viewComponentBuilder() {
    return new ViewBuilder();
  }

  @Override
  public Set<String> getViewModelKeys() {
    // The factory checks a requested class name against this set; a class not named here falls
    // through to the default factory.
    return ImmutableSet.of("io.brararen.ui.viewmodel.ApiSettingsViewModel", "io.brararen.ui.AppViewModel", "io.brararen.ui.registration.DeviceRegistrationViewModel", "io.brararen.ui.viewmodel.LayoutPlayerViewModel", "io.brararen.ui.screen.MainViewModel");
  }
}

/*
 * View-model-scope component that maps view model class names to providers, which the Hilt factory
 * uses to construct each view model. All five providers share one class and differ only by an
 * index that picks the constructor in a switch. Each call pulls its arguments from app-level
 * providers.
 */
package app.di;

import com.google.common.collect.ImmutableMap;
import dagger.internal.Preconditions;

import androidx.lifecycle.ViewModel;

import app.playback.ScreenDisplaySyncService;
import app.playback.ZonePlayerHandle;
import app.server.time.MultiscreenConnectionChecker;
import io.brararen.ui.AppViewModel;
import io.brararen.ui.registration.DeviceRegistrationViewModel;
import io.brararen.ui.screen.MainViewModel;
import io.brararen.ui.viewmodel.ApiSettingsViewModel;
import io.brararen.ui.viewmodel.LayoutPlayerViewModel;

import java.util.Map;

import javax.inject.Provider;

public final class ViewModelComponentImpl extends ViewModelComponentBase {
  /**
   * Each provider builds a new view model on every get call, and nothing here caches the result.
   */
  public final IndexedViewModelProvider<ApiSettingsViewModel> apiSettingsViewModelProvider;

  public final IndexedViewModelProvider<AppViewModel> appViewModelProvider;

  public final IndexedViewModelProvider<DeviceRegistrationViewModel> deviceRegistrationViewModelProvider;

  public final IndexedViewModelProvider<LayoutPlayerViewModel> layoutPlayerViewModelProvider;

  public final IndexedViewModelProvider<MainViewModel> mainViewModelProvider;

  public ViewModelComponentImpl(AppComponentImpl appComponent,
      ActivityRetainedComponentImpl activityRetainedComponent) {
    // Indices 0 to 4 must match the cases in IndexedViewModelProvider.get; any other index throws
    // AssertionError when get is called.
    this.apiSettingsViewModelProvider = new IndexedViewModelProvider<>(appComponent, 0);
    this.appViewModelProvider = new IndexedViewModelProvider<>(appComponent, 1);
    this.deviceRegistrationViewModelProvider = new IndexedViewModelProvider<>(appComponent, 2);
    this.layoutPlayerViewModelProvider = new IndexedViewModelProvider<>(appComponent, 3);
    this.mainViewModelProvider = new IndexedViewModelProvider<>(appComponent, 4);
  }

  @Override
  public Map<String, Object> getHiltViewModelAssistedMap() {
    // Empty because no entry here is built through an assisted factory.
    return ImmutableMap.of();
  }

  @Override
  public Map<String, Provider<ViewModel>> getHiltViewModelMap() {
    // Keys and providers alternate in the array: even slots hold class names and odd slots hold
    // providers, so the loop below steps by two.
    Object[] entries = new Object[]{"io.brararen.ui.viewmodel.ApiSettingsViewModel", apiSettingsViewModelProvider, "io.brararen.ui.AppViewModel", appViewModelProvider, "io.brararen.ui.registration.DeviceRegistrationViewModel", deviceRegistrationViewModelProvider, "io.brararen.ui.viewmodel.LayoutPlayerViewModel", layoutPlayerViewModelProvider, "io.brararen.ui.screen.MainViewModel", mainViewModelProvider};
    // Each key and provider is checked before the map is built
    Preconditions.checkNotNull(apiSettingsViewModelProvider, "io.brararen.ui.viewmodel.ApiSettingsViewModel");
    Preconditions.checkNotNull(appViewModelProvider, "io.brararen.ui.AppViewModel");
    Preconditions.checkNotNull(deviceRegistrationViewModelProvider, "io.brararen.ui.registration.DeviceRegistrationViewModel");
    Preconditions.checkNotNull(layoutPlayerViewModelProvider, "io.brararen.ui.viewmodel.LayoutPlayerViewModel");
    Preconditions.checkNotNull(mainViewModelProvider, "io.brararen.ui.screen.MainViewModel");
    // An expected size of 5 matches the five pairs, so the builder does not need to resize.
    ImmutableMap.Builder<String, Provider<ViewModel>> map = ImmutableMap.builderWithExpectedSize(5);
    for (int i = 0; i < entries.length; i += 2) {
      // Unchecked cast; each provider yields the view model named by its key.
      map.put((String) entries[i], (Provider<ViewModel>) entries[i + 1]);
    }
    // buildOrThrow throws IllegalArgumentException on a duplicate key, so a repeated class name
    // fails here instead of one entry silently winning.
    return map.buildOrThrow();
  }

  public static final class IndexedViewModelProvider<T> implements Provider<T> {
    public final AppComponentImpl appComponent;

    /**
     * Selects which view model get constructs; it is fixed at construction.
     */
    public final int index;

    public IndexedViewModelProvider(AppComponentImpl appComponent, int index) {
      this.appComponent = appComponent;
      this.index = index;
    }

    @Override
    public T get() {
      // Example: the provider made with index 3 reaches case 3 and builds a LayoutPlayerViewModel
      // from eleven app-level values, three of them cast to the exact types the constructor takes.
      switch (index) {
        case 0: // io.brararen.ui.viewmodel.ApiSettingsViewModel 
        return (T) new ApiSettingsViewModel(appComponent.getApiSettingsRepositoryProvider().get());

        case 1: // io.brararen.ui.AppViewModel 
        return (T) new AppViewModel(appComponent.getScreenStatusRepositoryProvider().get(), appComponent.getUpdateCheckerProvider().get());

        case 2: // io.brararen.ui.registration.DeviceRegistrationViewModel 
        return (T) new DeviceRegistrationViewModel(appComponent.getScreenStatusRepositoryProvider().get(), appComponent.getScreenPlayerManagerProvider().get());

        case 3: // io.brararen.ui.viewmodel.LayoutPlayerViewModel 
        // The three casts narrow holder values to the constructor's parameter types; a value of
        // another type throws ClassCastException.
        return (T) new LayoutPlayerViewModel(appComponent.getLayoutRepositoryProvider().get(), (ZonePlayerHandle) appComponent.getZonePlayerHolder().get(), (ScreenDisplaySyncService) appComponent.getPlayerCoordinatorHolder().get(), appComponent.getMultiscreenCoordinatorProvider().get(), appComponent.getOverlayManagerProvider().get(), (MultiscreenConnectionChecker) appComponent.getMultiscreenHolder().get(), appComponent.getPlayerEventManagerProvider().get(), appComponent.getLocalSettingsProvider().get(), appComponent.getTimeZoneProviderProvider().get(), appComponent.getNtpSyncProvider().get(), appComponent.getAppConfigProvider().get());

        case 4: // io.brararen.ui.screen.MainViewModel 
        // Reads the same two holders as case 3, so both view models receive whatever objects those
        // holders return.
        return (T) new MainViewModel(appComponent.getLayoutRepositoryProvider().get(), (ScreenDisplaySyncService) appComponent.getPlayerCoordinatorHolder().get(), appComponent.getDeviceRegistrarProvider().get(), (ZonePlayerHandle) appComponent.getZonePlayerHolder().get());

        // Reached only when the constructor was given an index outside 0 to 4.
        default: throw new AssertionError(index);
      }
    }
  }
}

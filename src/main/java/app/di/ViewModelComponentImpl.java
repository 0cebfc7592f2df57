package app.di;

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
  public final IndexedViewModelProvider<ApiSettingsViewModel> apiSettingsViewModelProvider;

  public final IndexedViewModelProvider<AppViewModel> appViewModelProvider;

  public final IndexedViewModelProvider<DeviceRegistrationViewModel> deviceRegistrationViewModelProvider;

  public final IndexedViewModelProvider<LayoutPlayerViewModel> layoutPlayerViewModelProvider;

  public final IndexedViewModelProvider<MainViewModel> mainViewModelProvider;

  public ViewModelComponentImpl(AppComponentImpl appComponent,
      ActivityRetainedComponentImpl activityRetainedComponent) {
    // The indexes 0 to 4 must match the case labels in IndexedViewModelProvider.get(). A mismatch
    // would build the wrong view model under a key.
    this.apiSettingsViewModelProvider = new IndexedViewModelProvider<>(appComponent, 0);
    this.appViewModelProvider = new IndexedViewModelProvider<>(appComponent, 1);
    this.deviceRegistrationViewModelProvider = new IndexedViewModelProvider<>(appComponent, 2);
    this.layoutPlayerViewModelProvider = new IndexedViewModelProvider<>(appComponent, 3);
    this.mainViewModelProvider = new IndexedViewModelProvider<>(appComponent, 4);
  }

  @Override
  public Map<String, Object> getHiltViewModelAssistedMap() {
    return v2.x0_2.k;
  }

  @Override
  public Map<String, Provider<ViewModel>> getHiltViewModelMap() {
    // Keys and providers alternate here: 5 pairs, so 10 elements. The order of the pairs must
    // match the checks below.
    Object[] entries = new Object[]{"io.brararen.ui.viewmodel.ApiSettingsViewModel", apiSettingsViewModelProvider, "io.brararen.ui.AppViewModel", appViewModelProvider, "io.brararen.ui.registration.DeviceRegistrationViewModel", deviceRegistrationViewModelProvider, "io.brararen.ui.viewmodel.LayoutPlayerViewModel", layoutPlayerViewModelProvider, "io.brararen.ui.screen.MainViewModel", mainViewModelProvider};
    // Each key and provider is checked before the map is built
    e2.d_2.p("io.brararen.ui.viewmodel.ApiSettingsViewModel", apiSettingsViewModelProvider);
    e2.d_2.p("io.brararen.ui.AppViewModel", appViewModelProvider);
    e2.d_2.p("io.brararen.ui.registration.DeviceRegistrationViewModel", deviceRegistrationViewModelProvider);
    e2.d_2.p("io.brararen.ui.viewmodel.LayoutPlayerViewModel", layoutPlayerViewModelProvider);
    e2.d_2.p("io.brararen.ui.screen.MainViewModel", mainViewModelProvider);
    // The 5 is the pair count of entries. A new map is built on each call.
    return v2.x0_2.j(5, entries, null);
  }

  /**
   * One class serves all five view models and switches on the index, instead of defining five
   * provider classes.
   */
  public static final class IndexedViewModelProvider<T> implements Provider<T> {
    public final AppComponentImpl appComponent;

    public final int index;

    public IndexedViewModelProvider(AppComponentImpl appComponent, int index) {
      this.appComponent = appComponent;
      this.index = index;
    }

    @Override
    public T get() {
      // Each call builds a new view model. Nothing is cached here.
      switch (index) {
        case 0: // io.brararen.ui.viewmodel.ApiSettingsViewModel 
        return (T) new ApiSettingsViewModel(appComponent.apiSettingsRepositoryProvider.get());

        case 1: // io.brararen.ui.AppViewModel 
        return (T) new AppViewModel(appComponent.screenStatusRepositoryProvider.get(), appComponent.updateCheckerProvider.get());

        case 2: // io.brararen.ui.registration.DeviceRegistrationViewModel 
        return (T) new DeviceRegistrationViewModel(appComponent.screenStatusRepositoryProvider.get(), appComponent.screenPlayerManagerProvider.get());

        case 3: // io.brararen.ui.viewmodel.LayoutPlayerViewModel 
        // These casts assume the holders return these exact types. A different type fails with
        // ClassCastException when the view model is created.
        return (T) new LayoutPlayerViewModel(appComponent.layoutRepositoryProvider.get(), (ZonePlayerHandle) appComponent.zonePlayerHolder.get(), (ScreenDisplaySyncService) appComponent.playerCoordinatorHolder.get(), appComponent.multiscreenProviderProvider.get(), appComponent.overlayManagerProvider.get(), (MultiscreenConnectionChecker) appComponent.multiscreenHolder.get(), appComponent.playerEventManagerProvider.get(), appComponent.localSettingsProvider.get(), appComponent.timeZoneProviderProvider.get(), appComponent.ntpSyncProvider.get(), appComponent.appConfigProvider.get());

        case 4: // io.brararen.ui.screen.MainViewModel 
        return (T) new MainViewModel(appComponent.layoutRepositoryProvider.get(), (ScreenDisplaySyncService) appComponent.playerCoordinatorHolder.get(), appComponent.deviceRegistrationProvider.get(), (ZonePlayerHandle) appComponent.zonePlayerHolder.get());

        // Only reachable when an index outside 0 to 4 is passed to the constructor.
        default: throw new AssertionError(index);
      }
    }
  }
}

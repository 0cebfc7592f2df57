/*
 * Service-scope component that fills three ScreenControlService fields, each from an app-level
 * provider; two of those providers also feed MainActivity.
 */
package app.di;

import io.brararen.service.ScreenControlService;

public final class ServiceComponentImpl extends ServiceComponentBase {
  public final AppComponentImpl appComponent;

  public ServiceComponentImpl(AppComponentImpl appComponent) {
    this.appComponent = appComponent;
  }

  @Override
  public void inject(ScreenControlService screenControlService) {
    screenControlService.screenStatusManager = appComponent.getScreenPlayerManagerProvider().get();
    screenControlService.chargingStateMonitor = appComponent.getScreenshotCapturerProvider().get();
    screenControlService.playerSettingsRepository = appComponent.getLocalSettingsProvider().get();
  }
}

package app.playback;

import io.brararen.service.ScreenControlService;

/**
 * Injects the dependencies of {@link ScreenControlService}.
 */
public interface ServiceInjector {
  void inject(ScreenControlService service);
}

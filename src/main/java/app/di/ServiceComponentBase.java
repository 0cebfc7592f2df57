/*
 * Abstract service-scope component that also serves as the injector for services.
 */
package app.di;

import app.playback.ServiceInjector;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.internal.GeneratedComponent;

public abstract class ServiceComponentBase implements ServiceComponent,
    GeneratedComponent,
    ServiceInjector {
}

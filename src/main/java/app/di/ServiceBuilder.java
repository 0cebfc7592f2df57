/*
 * Collects the service for one service-scope component and builds it on the app component. build
 * throws IllegalStateException until service has been set, and a null service fails at once with
 * NullPointerException.
 */
package app.di;

import dagger.internal.Preconditions;

import android.app.Service;

import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;

import java.util.Objects;

public final class ServiceBuilder implements ServiceComponentBuilder {
  public final AppComponentImpl appComponent;

  public Service service;

  public ServiceBuilder(AppComponentImpl appComponent) {
    this.appComponent = appComponent;
  }

  @Override
  public ServiceComponentBuilder service(Service service) {
    this.service = Objects.requireNonNull(service);
    return this;
  }

  @Override
  public ServiceComponent build() {
    Preconditions.checkBuilderRequirement(this.service, Service.class);
    return new ServiceComponentImpl(appComponent);
  }
}

/*
 * Dagger factory for AppConfig. create() returns one shared factory held lazily by InstanceHolder,
 * while get() and newInstance() build a new AppConfig on every call.
 */
package io.brararen.domain.model;

import dagger.internal.Factory;

public final class AppConfig_Factory implements Factory<AppConfig> {
  @Override
  public AppConfig get() {
    return newInstance();
  }

  public static AppConfig_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AppConfig newInstance() {
    return new AppConfig();
  }

  public static final class InstanceHolder {
    private static final AppConfig_Factory INSTANCE = new AppConfig_Factory();

    private InstanceHolder() {
    }
  }
}

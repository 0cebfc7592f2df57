/*
 * Builds the retained component for one activity, which requires a saved state handle holder
 * first. build throws IllegalStateException while the holder is unset, and the component itself is
 * created from the app component only.
 */
package app.di;

import dagger.internal.Preconditions;

import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;

import java.util.Objects;

public final class ActivityRetainedBuilder implements ActivityRetainedComponentBuilder {
  public final AppComponentImpl appComponent;

  public SavedStateHandleHolder savedStateHandleHolder;

  public ActivityRetainedBuilder(AppComponentImpl appComponent) {
    this.appComponent = appComponent;
  }

  @Override
  public ActivityRetainedComponentBuilder savedStateHandleHolder(SavedStateHandleHolder savedStateHandleHolder) {
    // A null holder fails here with NullPointerException, not later in build.
    this.savedStateHandleHolder = Objects.requireNonNull(savedStateHandleHolder);
    return this;
  }

  @Override
  public ActivityRetainedComponent build() {
    Preconditions.checkBuilderRequirement(this.savedStateHandleHolder, SavedStateHandleHolder.class);
    return new ActivityRetainedComponentImpl(appComponent);
  }
}

/*
 * Collects the saved state handle and lifecycle for one view model component, then builds it with
 * the app and retained components. Each setter rejects null with NullPointerException.
 */
package app.di;

import dagger.internal.Preconditions;

import androidx.lifecycle.SavedStateHandle;

import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;

import java.util.Objects;

public final class ViewModelBuilder implements ViewModelComponentBuilder {
  public final AppComponentImpl appComponent;

  public final ActivityRetainedComponentImpl activityRetainedComponent;

  public SavedStateHandle savedStateHandle;

  public ViewModelLifecycle viewModelLifecycle;

  public ViewModelBuilder(AppComponentImpl appComponent,
      ActivityRetainedComponentImpl activityRetainedComponent) {
    this.appComponent = appComponent;
    this.activityRetainedComponent = activityRetainedComponent;
  }

  @Override
  public ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle) {
    this.savedStateHandle = Objects.requireNonNull(handle);
    return this;
  }

  @Override
  public ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
    this.viewModelLifecycle = Objects.requireNonNull(viewModelLifecycle);
    return this;
  }

  @Override
  public ViewModelComponent build() {
    // Throws IllegalStateException for the first missing input; if both are unset, the message
    // names SavedStateHandle, since it is checked first.
    Preconditions.checkBuilderRequirement(this.savedStateHandle, SavedStateHandle.class);
    Preconditions.checkBuilderRequirement(this.viewModelLifecycle, ViewModelLifecycle.class);
    return new ViewModelComponentImpl(appComponent, activityRetainedComponent);
  }
}

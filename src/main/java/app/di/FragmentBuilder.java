/*
 * Collects the fragment for one fragment-scope component and builds it with the app, retained and
 * activity components it was given, so the new component sits under that activity.
 */
package app.di;

import androidx.fragment.app.Fragment;
import dagger.internal.Preconditions;

import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;

import java.util.Objects;

public final class FragmentBuilder implements FragmentComponentBuilder {
  public final AppComponentImpl appComponent;

  public final ActivityRetainedComponentImpl activityRetainedComponent;

  public final ActivityComponentImpl activityComponent;

  public Fragment fragment;

  public FragmentBuilder(AppComponentImpl appComponent,
      ActivityRetainedComponentImpl activityRetainedComponent, ActivityComponentImpl activityComponent) {
    this.appComponent = appComponent;
    this.activityRetainedComponent = activityRetainedComponent;
    this.activityComponent = activityComponent;
  }

  @Override
  public FragmentComponentBuilder fragment(Fragment fragment) {
    // A null fragment fails at once with NullPointerException.
    this.fragment = Objects.requireNonNull(fragment);
    return this;
  }

  @Override
  public FragmentComponent build() {
    // Throws IllegalStateException if fragment was never set; the fragment itself is not handed to
    // the component.
    Preconditions.checkBuilderRequirement(this.fragment, Fragment.class);
    return new FragmentComponentImpl(appComponent, activityRetainedComponent, activityComponent);
  }
}

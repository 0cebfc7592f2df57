package app.di;

import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;

import java.util.Objects;

/**
 * Builds a fragment component tied to this activity and retained scope.
 */
public final class FragmentBuilder implements FragmentComponentBuilder {
  public final AppComponentImpl appComponent;

  public final ActivityRetainedComponentImpl activityRetainedComponent;

  public final ActivityComponentImpl activityComponent;

  public f1.g_2 fragment;

  public FragmentBuilder(AppComponentImpl appComponent,
      ActivityRetainedComponentImpl activityRetainedComponent, ActivityComponentImpl activityComponent) {
    this.appComponent = appComponent;
    this.activityRetainedComponent = activityRetainedComponent;
    this.activityComponent = activityComponent;
  }

  @Override
  public FragmentComponentBuilder fragment(f1.g_2 fragment) {
    // A null fragment throws here, in the setter.
    this.fragment = Objects.requireNonNull(fragment);
    return this;
  }

  @Override
  public FragmentComponent build() {
    l.a_2.d(this.fragment, f1.g_2.class);
    // The fragment itself is not passed on. Only the three parent components are.
    return new FragmentComponentImpl(appComponent, activityRetainedComponent, activityComponent);
  }
}

/*
 * Collects the activity for one activity-scope component and builds it. The new component is wired
 * to the app and retained components passed in at construction, and build refuses to run until
 * activity has been called.
 */
package app.di;

import dagger.internal.Preconditions;

import android.app.Activity;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;

import java.util.Objects;

public final class ActivityBuilder implements ActivityComponentBuilder {
  public final AppComponentImpl appComponent;

  public final ActivityRetainedComponentImpl activityRetainedComponent;

  public Activity activity;

  public ActivityBuilder(AppComponentImpl appComponent,
      ActivityRetainedComponentImpl activityRetainedComponent) {
    this.appComponent = appComponent;
    this.activityRetainedComponent = activityRetainedComponent;
  }

  @Override
  public ActivityComponentBuilder activity(Activity activity) {
    this.activity = Objects.requireNonNull(activity);
    return this;
  }

  @Override
  public ActivityComponent build() {
    // Throws IllegalStateException if activity was never set; the component is then built from the
    // two parent components alone.
    Preconditions.checkBuilderRequirement(this.activity, Activity.class);
    return new ActivityComponentImpl(appComponent, activityRetainedComponent);
  }
}

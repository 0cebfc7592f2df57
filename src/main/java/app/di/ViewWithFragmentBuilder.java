/*
 * Collects the view for one component scoped to a view inside a fragment. The view must be
 * non-null and set before build, or NullPointerException or IllegalStateException results, and the
 * component takes no dependencies.
 */
package app.di;

import dagger.internal.Preconditions;

import android.view.View;

import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;

import java.util.Objects;

public final class ViewWithFragmentBuilder implements ViewWithFragmentComponentBuilder {
  public View view;

  @Override
  public ViewWithFragmentComponentBuilder view(View view) {
    this.view = Objects.requireNonNull(view);
    return this;
  }

  @Override
  public ViewWithFragmentComponent build() {
    Preconditions.checkBuilderRequirement(this.view, View.class);
    return new ViewWithFragmentComponentImpl();
  }
}

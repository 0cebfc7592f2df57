/*
 * Collects the view for one view-scope component. build throws IllegalStateException until view is
 * set, and the component it returns takes no dependencies.
 */
package app.di;

import dagger.internal.Preconditions;

import android.view.View;

import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;

import java.util.Objects;

public final class ViewBuilder implements ViewComponentBuilder {
  public View view;

  @Override
  public ViewComponentBuilder view(View view) {
    this.view = Objects.requireNonNull(view);
    return this;
  }

  @Override
  public ViewComponent build() {
    Preconditions.checkBuilderRequirement(this.view, View.class);
    return new ViewComponentImpl();
  }
}

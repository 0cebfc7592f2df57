/*
 * Fragment-scope component that keeps only its parent activity component. It delegates the view
 * model factory to that parent, so a fragment and its activity use the same key set, and it gives
 * each view a fresh builder.
 */
package app.di;

import androidx.fragment.app.Fragment;

import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

public final class FragmentComponentImpl extends FragmentComponentBase {
  public final ActivityComponentImpl activityComponent;

  public FragmentComponentImpl(AppComponentImpl appComponent,
      ActivityRetainedComponentImpl activityRetainedComponent,
      ActivityComponentImpl activityComponent) {
    this.activityComponent = activityComponent;
  }

  @Override
  public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
    return activityComponent.getHiltInternalFactoryFactory();
  }

  @Override
  public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
    return new ViewWithFragmentBuilder();
  }
}

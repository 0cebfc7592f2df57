/*
 * Abstract type for the component of views inside fragments; it declares no members.
 */
package app.di;

import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.internal.GeneratedComponent;

public abstract class ViewWithFragmentComponentBase implements ViewWithFragmentComponent,
    GeneratedComponent {
}

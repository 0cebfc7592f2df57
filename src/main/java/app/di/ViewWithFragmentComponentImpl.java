/*
 * Empty component for views inside fragments, adding nothing to its base type.
 */
package app.di;

public final class ViewWithFragmentComponentImpl extends ViewWithFragmentComponentBase {

}

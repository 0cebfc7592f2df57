/*
 * Contract for filling MainActivity's injected fields from the activity component.
 */
package app.di;

import io.brararen.MainActivity;

public interface MainActivityInjector {
  void injectMainActivity(MainActivity mainActivity);
}

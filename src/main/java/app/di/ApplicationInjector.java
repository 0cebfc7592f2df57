/*
 * Injection contract that the app-wide component fulfills for BrararenApplication.
 */
package app.di;

import io.brararen.BrararenApplication;

public interface ApplicationInjector {
  void injectApplication(BrararenApplication brararenApplication);
}

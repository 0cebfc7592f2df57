package app.ui.component;

import android.webkit.ValueCallback;

/**
 * Used for script calls whose result does not matter; every value, including null, is dropped.
 */
public final class DiscardValueCallback implements ValueCallback<String> {
  @Override
  public void onReceiveValue(String value) {
    // The script result is ignored.
  }
}

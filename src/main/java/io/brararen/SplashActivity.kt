/*
 * Shows a splash layout and forwards to MainActivity, at once when launched with the HOME category
 * and otherwise after a two-second coroutine delay. The splash finishes itself in both cases and
 * also on any pause.
 */
package io.brararen

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import base.ActivityBase
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.util.AppLogger

/**
 * Splash screen.
 * Waits 2 seconds, then routes to MainActivity and finishes.
 */
class SplashActivity : ActivityBase() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // If launched with the HOME category, skip the delay.
        if (intent != null && intent.categories != null &&
            intent.categories!!.contains(Intent.CATEGORY_HOME)
        ) {
            AppLogger.warning(
                "SPLASH: Launched as HOME (process restart) \u2014 skipping splash delay, resuming immediately")
            val intent = Intent(this@SplashActivity, MainActivity::class.java)
            // Suppresses the transition animation when switching to MainActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            finish()
            return
        }

        lifecycleScope.launch {
            // lifecycleScope is cancelled on destruction, so a splash finished by onPause during
            // the wait never starts MainActivity.
            delay(2000)
            val intent = Intent(this@SplashActivity, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            finish()
        }
    }

    public override fun onPause() {
        super.onPause()
        finish()
    }
}

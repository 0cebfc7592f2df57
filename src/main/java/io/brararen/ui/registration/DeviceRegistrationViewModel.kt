/*
 * Drives device registration. On creation it asks the repository whether the device is registered;
 * if not, it requests a code, shows it and starts a loop that checks the registration status every
 * few seconds. The loop, the status handler and the expiry handler share pollingJob,
 * expiresAtMillis and the two attempt counters. Expiry leads back to requestRegistrationCode a
 * limited number of times before the state falls to Idle.
 */
package io.brararen.ui.registration

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.playback.ScreenStatusManager
import dagger.hilt.android.lifecycle.HiltViewModel
import io.brararen.domain.model.RegistrationStatus
import java.time.Instant
import java.time.format.DateTimeParseException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import layout.repository.DeviceRegistrationRepository
import app.util.AppLogger

@HiltViewModel
class DeviceRegistrationViewModel
    @Inject
    constructor(
        private val registrationRepository: DeviceRegistrationRepository,
        private val screenStatusManager: ScreenStatusManager,
    ) : ViewModel() {
        private val mutableState = MutableStateFlow<RegistrationState>(RegistrationState.Loading)
        val state: StateFlow<RegistrationState> = mutableState.asStateFlow()

        // Handle of the current polling loop. Each new code cancels the previous loop, and the
        // handle is cleared when a loop ends or a final status arrives.
        private var pollingJob: Job? = null
        // Millisecond deadline for the current code, set from computeDeadline before polling
        // starts and reread on every loop pass.
        private var expiresAtMillis: Long? = null

        // Status checks made for the current code; reset to zero each time a new code is shown.
        private var pollAttempts: Int = 0

        // Counts expirations over the whole life of this view model, since only handleCodeExpired
        // changes it.
        private var refreshAttempts: Int = 0

        init {
            viewModelScope.launch {
                try {
                    val isRegistered = registrationRepository.isDeviceRegistered()
                    if (isRegistered) {
                        AppLogger.d("Device already registered")
                        mutableState.value = RegistrationState.Registered("")
                    } else {
                        requestRegistrationCode()
                    }
                } catch (e: Exception) {
                    AppLogger.e(e, "Error checking registration status")
                    mutableState.value = RegistrationState.Error("Failed to check registration status")
                }
            }
        }

        // Launches its own coroutine, so callers, including handleCodeExpired inside the polling
        // loop, return at once.
        private fun requestRegistrationCode() {
            viewModelScope.launch {
                mutableState.value = RegistrationState.Loading
                // On failure the state becomes Error and return@launch skips the rest, so no
                // deadline is set and no polling starts.
                val code =
                    registrationRepository.requestRegistrationCode().getOrElse { e ->
                        AppLogger.e(e, "Failed to request registration code")
                        mutableState.value =
                            RegistrationState.Error(
                                e.message ?: "Failed to request registration code",
                            )
                        return@launch
                    }
                AppLogger.d("Successfully received registration code: ${code.code}")
                mutableState.value = RegistrationState.ShowCode(code)
                pollAttempts = 0

                // Example: a code expiring in 5 minutes yields now plus 5 minutes, while one
                // expiring in 30 minutes is capped at now plus 15 minutes.
                expiresAtMillis = computeDeadline(code.expiresAt)

                pollingJob?.cancel()
                pollingJob =
                    viewModelScope.launch {
                        try {
                            while (true) {
                                val deadline = expiresAtMillis
                                // Checked before waiting, so a code whose deadline computeDeadline
                                // already set to now triggers a refresh on the first pass without
                                // a status call.
                                if (deadline != null && System.currentTimeMillis() >= deadline) {
                                    AppLogger.d("Registration code expired (deadline=$deadline)")

                                    handleCodeExpired()
                                    break
                                }

                                if (pollAttempts >= MAX_POLL_ATTEMPTS) {
                                    AppLogger.w("Stopping polling: max attempts reached ($pollAttempts)")

                                    mutableState.value = RegistrationState.Idle
                                    break
                                }

                                // Waits before each check, so the first status call comes 3
                                // seconds after the code is shown.
                                delay(POLL_INTERVAL_MS)
                                pollAttempts += 1
                                checkRegistrationStatus()
                            }
                        } finally {
                            pollingJob = null
                        }
                    }
            }
        }

        // Repository failures are only logged. The loop keeps polling, and the failed call has
        // already been counted as an attempt.
        private suspend fun checkRegistrationStatus() {
            val statusResult =
                registrationRepository.checkRegistrationStatus().getOrElse { e ->
                    AppLogger.e(e, "Error checking registration status")
                    return
                }

            when (statusResult) {
                is RegistrationStatus.Completed -> {
                    // This runs inside the polling job, so cancelling it ends its own loop no
                    // later than the next delay.
                    pollingJob?.cancel()
                    pollingJob = null
                    mutableState.value = RegistrationState.Registered(statusResult.screenName)
                    AppLogger.d("Registration completed for screen: ${statusResult.screenName}")

                    // Started as a separate coroutine because the polling job was just cancelled,
                    // and a suspending call made in it would be cancelled at its first suspension.
                    viewModelScope.launch {
                        screenStatusManager.onRegistrationCompleted()
                    }
                }

                is RegistrationStatus.Expired -> {
                    pollingJob?.cancel()
                    pollingJob = null
                    handleCodeExpired()
                    AppLogger.d("Registration code expired")
                }

                is RegistrationStatus.Pending -> {
                    AppLogger.d("Registration still pending")
                }

                is RegistrationStatus.NotStarted -> {
                    // Stops polling without changing the state, so the state stays at ShowCode.
                    pollingJob?.cancel()
                    pollingJob = null
                }
            }
        }

        /** Called when the code has expired – either the local deadline elapsed or the backend
         *  returned [RegistrationStatus.Expired]. Requests a new code up to [MAX_REFRESH_ATTEMPTS]
         *  times, after which it gives up and returns to [RegistrationState.Idle]. */
        private fun handleCodeExpired() {
            // Incremented before the check, so with a limit of 2 the first two expirations fetch
            // new codes and the third sets Idle.
            refreshAttempts++
            AppLogger.d("Code expired, auto-refresh attempt $refreshAttempts/$MAX_REFRESH_ATTEMPTS")
            if (refreshAttempts <= MAX_REFRESH_ATTEMPTS) {
                requestRegistrationCode()
            } else {
                mutableState.value = RegistrationState.Idle
            }
        }

        // Returns an epoch-millisecond deadline: the parsed instant capped at 15 minutes from now,
        // now itself if that instant has passed, or the 15-minute cap if parsing fails.
        private fun computeDeadline(expiresAt: String): Long {
            val now = System.currentTimeMillis()
            val parsed = try {
                Instant.parse(expiresAt).toEpochMilli()
            } catch (e: DateTimeParseException) {
                AppLogger.w(e, "Failed to parse expiresAt='$expiresAt', falling back to max duration")
                null
            } catch (e: Exception) {
                AppLogger.w(e, "Failed to parse expiresAt='$expiresAt', falling back to max duration")
                null
            }

            val maxDeadline = now + MAX_POLL_DURATION_MS
            return when {
                parsed == null -> maxDeadline
                parsed <= now -> now
                else -> minOf(parsed, maxDeadline)
            }
        }

        override fun onCleared() {
            super.onCleared()
            pollingJob?.cancel()
        }

        private companion object {
            private const val POLL_INTERVAL_MS = 3_000L

            private const val MAX_POLL_DURATION_MS = 15 * 60_000L

            private const val MAX_POLL_ATTEMPTS = 400

            private const val MAX_REFRESH_ATTEMPTS = 2
        }
    }

/*
 * Holds two app-wide logging flags in one injected singleton. Other code can read the flags but
 * can change them only through the update methods, and each update logs before and after it runs.
 * Layout and ScreenData updates overwrite both flags, command updates overwrite only
 * captureErrorLogs, and reset sets both back to false. The last call wins, so the order of the
 * updates decides the state.
 */
package io.brararen.domain.model

import io.brararen.network.api.ScreenData
import app.util.AppLogger
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Centralized application configuration with state management
 */
@Singleton
class AppConfig @Inject constructor() {
    
    // Debugging and logging configuration
    var enableDebugging: Boolean = false
        private set
    
    
    var captureErrorLogs: Boolean = false
        private set
    
    
    
    /**
     * Update configuration from commands
     */
    fun updateFromCommands( captureErrorLogs: Boolean) {
        // enableDebugging is left as it was, so only a later layout or screen data update can
        // change it.
        AppLogger.d("AppConfig: Updating from commands - captureErrorLogs=$captureErrorLogs")
        
        
        // The parameter shadows the property, so this. is needed to write the field rather than
        // the argument.
        this.captureErrorLogs = captureErrorLogs
        
        AppLogger.d("AppConfig: Updated - captureErrorLogs=$captureErrorLogs")
    }
    
    /**
     * Update configuration from Layout object
     */
    fun updateFromLayout(layout: Layout) {
        AppLogger.d("AppConfig: Updating from layout - enableDebugging=${layout.enableDebugging}, captureErrorLogs=${layout.captureErrorLogs}")
        
        enableDebugging = layout.enableDebugging
        captureErrorLogs = layout.captureErrorLogs
        
        AppLogger.d("AppConfig: Updated - enableDebugging=$enableDebugging, captureErrorLogs=$captureErrorLogs")
    }
    
    /**
     * Update configuration from ScreenData object
     */
    fun updateFromScreenData(screenData: ScreenData) {
        AppLogger.d("AppConfig: Updating from ScreenData - enableDebugging=${screenData.enableDebugging}, captureErrorLogs=${screenData.captureErrorLogs}")
        
        this.enableDebugging = screenData.enableDebugging
        this.captureErrorLogs = screenData.captureErrorLogs
        
        AppLogger.d("AppConfig: Updated - enableDebugging=$enableDebugging, captureErrorLogs=$captureErrorLogs")
    }
    
    /**
     * Reset to defaults
     */
    fun reset() {
        // These match the declared starting values.
        enableDebugging = false
        captureErrorLogs = false
    }
}

package com.velvovik.mediation;

import android.app.Activity;
import android.app.Application;

/**
 * Gives the mediation code the application and the activity now on screen, if any.
 */
public interface ContextService {
    /**
     * In ActivityTracker this is null when no activity is kept or the kept one is finishing.
     */
    Activity getActivityOrNull();

    Application getApplication();
}

/*
 * Writes debug messages to Logcat under QuizConfig.TAG only when QuizConfig.DEBUG is set.
 */
package com.callevik.quizonline.utils;

import android.util.Log;

import com.callevik.quizonline.QuizConfig;

public class QuizLog {

    public static void d(final String logMessage) {
        if (QuizConfig.DEBUG) {
            Log.d(QuizConfig.TAG, logMessage);
        }
    }

    /**
     * Passes the message to the one-argument form, which checks DEBUG again.
     */
    public static void d(final String logMessage, boolean checkDomain) {
        if (QuizConfig.DEBUG) {
            QuizLog.d(logMessage);
        }
    }
}

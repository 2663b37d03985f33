/*
 * With debug on, debug text is printed and logged at info level; with it off, it goes only to
 * Gradle's debug level.
 */
package org.bradenor.util

import org.bradenor.plugin.GitversionPlugin
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

class GvLogger {

    Logger buildLogger = Logging.getLogger(GitversionPlugin.class)
    boolean debug = true

    void output(String s) {
        println(s)
    }

    void debug(String s) {
        if (debug) {
            println(s)
            buildLogger.info(s)
        }
        else {
            buildLogger.debug(s)
        }
    }

}

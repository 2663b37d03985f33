/*
 * Holds the extension's options with their defaults and declares the git-derived getters.
 */
package org.bradenor.plugin

abstract class GitversionPluginExtension {
    
    boolean debug = false
    
    String versionPrefix = 'version.'

    /**
     * The JVM system property gitversion.gitBinary can override this default when the extension is
     * created.
     */
    String gitBinary = System.getProperty('gitversion.gitBinary', 'git')

    boolean shortCommitId = false

    boolean cacheGitCommitCommands = true

    boolean indicateDirtyCommitId = true

    String dirtyCommitIdIndicator = '+'

    /*
     * Abstract getters, implemented by GitversionPluginExtensionImplementation
     */
    abstract String getVersion()

    abstract String getCommitId()

    abstract boolean isDirty()

    abstract boolean isClean()
}

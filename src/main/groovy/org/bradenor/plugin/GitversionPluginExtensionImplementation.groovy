/*
 * Answers the extension's getters by asking a GitExecutor for a describe string and a commit id,
 * and can cache each result after first use. init must run before any getter, because it builds
 * the logger and the executor. Dirty state is read from the version string, so getCommitId may
 * also trigger a describe call. Each getter runs init again before it asks git, so that options
 * set in the build after apply take effect.
 */
package org.bradenor.plugin

import org.bradenor.util.GitExecutor
import org.bradenor.util.GvLogger
import org.gradle.api.Project

/*
 * the actual implementation of the gitversion extension, backed by a GitExecutor.
 */
public class GitversionPluginExtensionImplementation extends GitversionPluginExtension {
    GvLogger       log
    Project        project
    GitversionPlugin plugin
    
    GitExecutor    executor
    
    private String describeCache
    private String commitIdCache

    void init(GitversionPlugin plugin, Project project) {
        this.plugin = plugin
        this.project = project
        this.log = new GvLogger(debug: this.debug)
        
        this.executor = new GitExecutor(
                log: this.log,
                providedGitBinary: this.gitBinary,
                versionPrefix: this.versionPrefix,
                directory: project.projectDir)
    }

    @Override
    String getVersion() {
        assert versionPrefix

        // A null or empty cache counts as false, so an empty describe result is fetched again on
        // every call.
        if (this.cacheGitCommitCommands && this.describeCache) return this.describeCache

        init(this.plugin, this.project)
        this.describeCache = this.executor.describe

        return this.describeCache
    }

    @Override
    String getCommitId() {
        if (this.cacheGitCommitCommands && this.commitIdCache) return this.commitIdCache

        init(this.plugin, this.project)
        this.commitIdCache = this.executor.getCommitId(this.shortCommitId)

        // With the '+' indicator, commit id abc123 from a dirty tree becomes abc123+. The suffix
        // is stored in the cache, so later cached calls return it without checking dirtiness
        // again.
        if (this.indicateDirtyCommitId && this.dirty) {
            this.commitIdCache += this.dirtyCommitIdIndicator
        }

        return this.commitIdCache
    }

    @Override
    boolean isDirty() {
        // is dirty if the described version carries the '-dirty' suffix
        return this.version.endsWith('-dirty')
    }

    @Override
    boolean isClean() {
        return !isDirty()
    }
}

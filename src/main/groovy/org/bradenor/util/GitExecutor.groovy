/*
 * Runs git as an external process to get a version string from `git describe` and the HEAD commit
 * id. Both getDescribe and getCommitId first resolve a binary through findGitBinary, which tests
 * candidates with `git version` in this order: the provided path, git on the PATH, then fixed
 * Windows locations. Git runs in directory, or in the process working directory when it is null.
 * Output is read after the process ends, trimmed, and has versionPrefix removed.
 */
package org.bradenor.util

import org.apache.tools.ant.taskdefs.condition.Os

class GitExecutor {

    String providedGitBinary // optionally set to a path we'll try first
    String versionPrefix
    File directory // the directory git runs in

    GvLogger log

    // various places to check for git if other methods fail
    private String gitPathLocation = "git"
    private String[] gitBinaryWindowsLocations = [
        "C:\\PROGRA~1\\Git\\bin\\git",
        "C:\\PROGRA~2\\Git\\bin\\git",
        "C:\\apps\\git\\bin\\git",
    ]

    /**
     * When true, the provided binary is returned untested, so a bad path only fails once a real
     * command runs.
     */
    boolean forceProvidedGitBinary = false // by default, if the git binary doesn't work as provided, keep trying others
    boolean tryGitPath = true // try the git found on the PATH

    String getDescribe() {
        // Groovy truth fails this on a null or empty prefix.
        assert versionPrefix

        // Limits describe to tags starting with the prefix, e.g. prefix "v" gives `--match v*`.
        String gitTagArgs = "--match ${versionPrefix}*"
        log.debug("git tag match arg: `${gitTagArgs}`")

        String gitFormatArgs = "--always --dirty"
        String binary = findGitBinary()
        String command = "${binary} describe  ${gitFormatArgs} ${gitTagArgs}"
        log.debug("command: ${command}")
        def proc = ([binary] + (command - binary).tokenize()).execute(null, directory)
        proc.waitFor()
        String commandResult = proc.in.text.trim()
        // Groovy's String minus drops the first occurrence, e.g. "v1.2-3-gabc-dirty" with prefix
        // "v" becomes "1.2-3-gabc-dirty".
        String versionResult = commandResult - versionPrefix
        log.debug("extracted version `${versionResult}` from: `${commandResult}`")
        return versionResult
    }

    String getCommitId(boolean useShort) {
        // An empty spec makes rev-parse print the full hash.
        String shortSpec = useShort ? "--short" : ""
        String binary = findGitBinary()
        String command = "${binary} rev-parse ${shortSpec} HEAD"
        log.debug("command: ${command}")
        def proc = ([binary] + (command - binary).tokenize()).execute(null, directory)
        proc.waitFor()
        String commandResult = proc.in.text.trim()
        return commandResult - versionPrefix
    }

    boolean isGitVersionWorks(String binary) {
        String command = "${binary} version"
        log.debug("checking git with command: ${command}")
        String commandResult = null
        try {
            def proc = [binary, "version"].execute()
            proc.waitFor()
            commandResult = proc.in.text.trim()
        } catch(IOException ioe) {
            return false
        }
        return commandResult.startsWith("git version")
    }

    String findGitBinary() {

        if (providedGitBinary && forceProvidedGitBinary) {
            log.debug("forcing the provided git binary to be used without checking")
            return providedGitBinary
        } else if (providedGitBinary) {
            if (isGitVersionWorks(providedGitBinary)) {
                return providedGitBinary
            } else {
                log.debug("providedGitBinary didn't work, trying"
                    + " other locations : ${providedGitBinary}")
            }
        }

        if (tryGitPath && isGitVersionWorks(gitPathLocation)) {
            if (isGitVersionWorks(gitPathLocation)) {
                return gitPathLocation
            } else {
                log.debug("")
            }
        }

        if (Os.isFamily(Os.FAMILY_WINDOWS)) {
            // Takes the first listed location that answers `git version`, or null if none does.
            String workingBinary = gitBinaryWindowsLocations.find{isGitVersionWorks(it)}
            if (workingBinary) {
                log.debug("found a working binary at: ${workingBinary}")
                return workingBinary
            }
        }

        // we've tried and failed
        throw new UnsupportedOperationException("no git binary could be found")
    }

    /**
     * Defaults to the abbreviated hash.
     */
    String getCommitId() {
        return getCommitId(true)
    }

}

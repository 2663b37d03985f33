/*
 * Applies the built jar by its plugin id in real Gradle builds, each in a fresh git repository,
 * and reads what the build prints.
 */
package org.bradenor.plugin

import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Each test starts from a repository with one commit and writes a fresh build.gradle that loads
 * the jar named by the plugin.jar system property. It then checks individual lines of the quiet
 * Gradle output.
 */
class GitversionPluginIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    /**
     * This second empty folder serves as the working directory, so the build has to find the
     * project through -p rather than through the current directory.
     */
    @Rule
    public TemporaryFolder elsewhere = new TemporaryFolder()

    /**
     * Stderr is merged into stdout, and all output is read before waitFor so the child cannot
     * stall on a full pipe. A nonzero exit fails the assertion with that output as its message.
     */
    String run(List<String> command, File directory = tmp.root) {
        def proc = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start()
        String out = proc.inputStream.text
        assert proc.waitFor() == 0 : out
        return out.trim()
    }

    /**
     * Identity is passed with -c so commits work without any global git config. Arguments are
     * split on whitespace, so a value cannot contain spaces.
     */
    String git(String args) {
        return run(['git', '-c', 'user.name=test', '-c', 'user.email=test@example.com'] + args.tokenize())
    }

    List<String> gradle(String args, String script, File directory = tmp.root) {
        // The script is always written into tmp.root and -p points there. The directory argument
        // only changes where gradle is launched from.
        new File(tmp.root, 'build.gradle').text = """
            buildscript { dependencies { classpath files('${System.getProperty('plugin.jar')}') } }
            apply plugin: 'org.bradenor.gitversion'
            """ + script
        return run(['gradle', '--no-daemon', '-q', '-p', tmp.root.path] + args.tokenize(), directory).readLines()
    }

    @Before
    void initRepositoryWithOneCommit() {
        // This initial commit gives every test's tags, and git describe, a commit to point at.
        git('init -q')
        new File(tmp.root, 'file.txt').text = 'first\n'
        git('add file.txt')
        git('commit -q -m first')
    }

    @Test
    void printsPluginVersionAndMatchingProjectVersionFromTheTagWhenStartedElsewhere() {
        git('tag -a version.2.0 -m release')
        List<String> lines = gradle('printGvVersion printVersion', 'project.version = gitversion.version',
            elsewhere.root)
        assert 'Gitversion plugin version: 1.0.0' in lines
        assert 'project version: 2.0' in lines
    }

    @Test
    void cachedValuesStayUntilCachingIsOffThenFollowCommitsAndChanges() {
        git('tag -a version.2.0 -m release')
        // The script captures the values, then makes one commit and an uncommitted edit. With
        // caching on, the values must still equal the captured ones. With caching off, they must
        // reflect the new commit and the dirty tree.
        List<String> lines = gradle('help', '''
            def before = [gitversion.version, gitversion.commitId]
            new File(projectDir, 'file.txt') << 'second\\n'
            'git -c user.name=test -c user.email=test@example.com commit -q -a -m second'
                .execute(null, projectDir).waitFor()
            new File(projectDir, 'file.txt') << 'uncommitted\\n'
            println "cached=${[gitversion.version, gitversion.commitId] == before}"
            gitversion.cacheGitCommitCommands = false
            println "version=${gitversion.version} dirty=${gitversion.dirty} clean=${gitversion.clean}"
            println "full=${gitversion.commitId}"
            gitversion.shortCommitId = true
            println "short=${gitversion.commitId}"
            gitversion.indicateDirtyCommitId = false
            println "plain=${gitversion.commitId}"
            ''')
        String id = git('rev-parse HEAD')
        String shortId = git('rev-parse --short HEAD')
        assert 'cached=true' in lines
        // For example, tag version.2.0 plus one commit plus the edit yields 2.0-1-g<short>-dirty.
        assert "version=2.0-1-g${shortId}-dirty dirty=true clean=false".toString() in lines
        // A trailing + marks the dirty tree in the commit id. It disappears once
        // indicateDirtyCommitId is false.
        assert "full=${id}+".toString() in lines
        assert "short=${shortId}+".toString() in lines
        assert "plain=${shortId}".toString() in lines
    }

    @Test
    void untaggedRepositoryGivesTheHashAndABrokenGitBinaryFallsBackOrFails() {
        // The tag is lightweight, yet the expected version is the short hash.
        git('tag version.1.0')
        // The missing binary named by -D still lets printVersion report a version. The direct
        // GitExecutor call, with tryGitPath false, must throw instead.
        List<String> lines = gradle('-Dgitversion.gitBinary=no-such-git printVersion', '''
            try {
                new org.bradenor.util.GitExecutor(log: gitversion.log, providedGitBinary: 'no-such-git',
                    tryGitPath: false).findGitBinary()
            } catch (UnsupportedOperationException e) {
                println "error=${e.message}"
            }
            ''')
        assert 'error=no git binary could be found' in lines
        assert lines.containsAll(["gitversion version: ${git('rev-parse --short HEAD')}".toString(),
            'project version: unspecified',
            "(consider adding 'project.version = gitversion.version' to your project)"])
    }

    @Test
    void optionsSetInTheBlockReachGit() {
        // This tag lacks the v prefix, so --match v* leaves only v2.0. Stripping the prefix gives
        // 2.0.
        git('tag -a version.9.9 -m release')
        git('tag -a v2.0 -m release')
        List<String> lines = gradle('help', '''
            gitversion { versionPrefix = 'v'; debug = true; gitBinary = 'no-such-git' }
            println "version=${gitversion.version}"
            ''')
        int fallback = lines.indexOf("providedGitBinary didn't work, trying other locations : no-such-git")
        int describe = lines.indexOf('command: git describe  --always --dirty --match v*')
        assert 'version=2.0' in lines
        // Both indexes are required, with the fallback notice appearing before the describe
        // command.
        assert fallback >= 0 && describe > fallback
    }
}

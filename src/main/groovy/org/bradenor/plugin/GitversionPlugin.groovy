/*
 * Registers the 'gitversion' extension on the project and adds two tasks in the 'gitversion'
 * group. One task prints this plugin's own version. The other compares the version derived from
 * git with the version set on the project. The extension is created and initialised before the
 * tasks, so their doLast closures can read it when they run.
 */
package org.bradenor.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project

class GitversionPlugin implements  Plugin<Project>  {

    GitversionPluginExtensionImplementation gitversion

    @Override
    void apply(Project project) {
        // expose our extension
        this.gitversion = project.extensions.create('gitversion', GitversionPluginExtensionImplementation)
        // the getters run init again when they ask git, so options set in the build count
        this.gitversion.init(this, project)

        // add a task to printGvVersion
        project.task('printGvVersion') {
            description = "print the version of gitVersion plugin used"
            group = "gitversion"
            doLast {
                // The version comes from the manifest of the jar holding this class; with no
                // Implementation-Version entry it prints null.
                println "Gitversion plugin version: " + getClass().getPackage().getImplementationVersion()
            }
        }

        // add a task to printVersion
        project.task('printVersion') {
            description = "print the version of the project"
            group = "gitversion"
            doLast {
                // our version, calculated from git
                String gvVersion = gitversion.version
                // the version set on the project, e.g. with `project.version = 'X.Y.Z'`
                String projectVersion = project.version
                
                // notify on mismatch
                if (projectVersion == gvVersion)  {
                    println "project version: " + projectVersion
                } else {
                    println "gitversion version: " + gvVersion
                    println "project version: " + projectVersion
                    println "(consider adding 'project.version = gitversion.version'"+
                        " to your project)"
                }
            }
        }
    }
}

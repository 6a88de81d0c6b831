/*
 * STAND-IN for the Gradle launcher, which is not served: builds a real Gradle 7.6 Project for a
 * project folder with ProjectBuilder, applies its build.gradle, runs its afterEvaluate actions, then for each
 * argument resolves the configurations (--resolve) or runs the named task's actions in order.
 * Usage: HostRunner <project dir> [--resolve] [task ...]
 */
package stubs

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

class HostRunner {
    static void main(String[] args) {
        try {
            run(new File(args[0]).canonicalFile, args.drop(1) as List<String>)
        } catch (Throwable failure) {
            List<String> messages = []
            for (Throwable cause = failure; cause != null; cause = cause.cause) {
                messages << "${cause.class.simpleName}: ${cause.message}".toString()
            }
            println "BUILD FAILED\n${messages.join('\n')}"
            System.exit(1)
        }
        println "BUILD SUCCESSFUL"
        // Gradle leaves worker threads running, as its launcher does; end the run here.
        System.exit(0)
    }

    static Project run(File projectDir, List<String> steps) {
        Project project = ProjectBuilder.builder()
                .withProjectDir(projectDir)
                .withGradleUserHomeDir(new File(projectDir, 'build/gradle-user-home'))
                .build()
        project.apply from: new File(projectDir, 'build.gradle')
        // Gradle's own evaluate() needs a Gradle installation for its version-catalog service;
        // firing the evaluation listeners runs the afterEvaluate actions as a real build does.
        project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        steps.each { step -> step == '--resolve' ? resolve(project) : runTask(project.tasks.getByName(step)) }
        return project
    }

    static void resolve(Project project) {
        project.configurations.findAll { it.name.endsWith('mplementation') }.each { configuration ->
            // A failing resolution listener fails the build; artifacts that can't be had are reported.
            def resolved = configuration.resolvedConfiguration
            try {
                resolved.rethrowFailure()
            } catch (Exception failure) {
                println "${configuration.name}: resolution failed: ${failure.message.readLines().first()}"
            }
        }
        project.configurations.each { configuration ->
            configuration.dependencies.each { println "${configuration.name}: ${it.group}:${it.name}:${it.version}" }
        }
        project.repositories.each { println "repository: ${it.name} ${it.hasProperty('url') ? it.url : ''}" }
    }

    static void runTask(Task task) {
        println "> Task :${task.name}"
        task.actions.each { it.execute(task) }
    }
}

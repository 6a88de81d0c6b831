/*
 * Gradle plugin entry point: on apply it builds two loaders, one for remote configurations and one
 * for the latest release, that share one server connector and one on-disk cache. It hands them to
 * GradleBuild and calls its four setup steps in sequence. Utils.useMocks() chooses a mock or a
 * real connector.
 */
package im.getsocial.plugin

import im.getsocial.plugin.api.RemoteServerConnector
import im.getsocial.plugin.api.RemoteServerConnectorImpl
import im.getsocial.plugin.cache.Cache
import im.getsocial.plugin.mocks.MockRemoteServerConnector
import im.getsocial.plugin.release.LatestReleaseLoader
import im.getsocial.plugin.remote_configs.RemoteConfigsLoader

import org.gradle.api.Plugin
import org.gradle.api.Project

class GetSocialPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        // Groovy multiple assignment unpacks the returned Tuple by position: configs loader first,
        // release loader second.
        def (RemoteConfigsLoader remoteConfigsLoader, LatestReleaseLoader latestReleaseLoader) = dependencies(project)

        GradleBuild gradleBuild = new GradleBuild(project, remoteConfigsLoader, latestReleaseLoader)
        gradleBuild.addGetSocialExtension()
        gradleBuild.setUpGetSocialDependencies()
        gradleBuild.setUpManifestProcessing()
        gradleBuild.addTaskToPrintFingerprint()
    }

    private static def dependencies(Project project) {
        RemoteServerConnector remoteServerConnector = null
        // The cache lives under buildDir/intermediates/getsocial/, so cleaning the build directory
        // removes it.
        Cache cache = new Cache(new File("${project.buildDir}/intermediates/getsocial/"))
        if (Utils.useMocks()) {
            remoteServerConnector = new MockRemoteServerConnector()
        } else {
            remoteServerConnector = new RemoteServerConnectorImpl()
        }

        // An override that is null or empty falls back to GetSocialConstants.API.
        String apiLink = Utils.apiOverride() ?: GetSocialConstants.API
        def remoteConfigsLoader = new RemoteConfigsLoader(apiLink, remoteServerConnector, cache)
        // The release loader always uses the fixed latest.json address; the override affects only
        // the configs loader.
        def latestReleaseLoader = new LatestReleaseLoader(GetSocialConstants.LATEST_JSON, remoteServerConnector, cache)
        return new Tuple(remoteConfigsLoader, latestReleaseLoader)
    }
}

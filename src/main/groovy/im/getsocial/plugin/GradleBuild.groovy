/*
 * Hooks a plugin into an Android Gradle project. It registers a "getsocial" extension on the
 * project and on product flavors, adds repositories and artifacts just before dependency
 * resolution, rewrites each variant's manifests, and adds a task that prints signing certificate
 * SHA-256 fingerprints. Project-level settings act as the base, and flavor settings are layered on
 * top through GetSocialConfig.merge. Manifest rewriting waits on remote configs loaded for the app
 * id and falls back to an empty remote config when loading fails for any reason other than an
 * invalid app. The dependency and manifest steps read the extension that addGetSocialExtension
 * creates.
 */
package im.getsocial.plugin

import groovy.json.JsonSlurper
import groovy.transform.PackageScope
import im.getsocial.plugin.entity.GetSocialConfig
import im.getsocial.plugin.entity.GetSocialReleaseVersion
import im.getsocial.plugin.entity.GetSocialRemoteConfig
import im.getsocial.plugin.release.LatestReleaseLoader
import im.getsocial.plugin.remote_configs.RemoteConfigsLoader
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.DependencyResolutionListener
import org.gradle.api.artifacts.ResolvableDependencies
import org.slf4j.Logger

class GradleBuild {
    private static final String GOOGLE_MAVEN = "https://maven.google.com"

    private final static Logger LOGGER = GetSocialLog.logger()

    /**
     * Each entry is added by addThirdPartyDependencies only when no dependency with the same group
     * and name is already declared.
     */
    private final static List<GradleDependency> REQUIRED_DEPENDENCIES = [new GradleDependency("com.android.installreferrer", "installreferrer", "1.1")]

    private final Project project
    private final RemoteConfigsLoader remoteConfigsLoader
    private final LatestReleaseLoader latestReleaseLoader

    GradleBuild(Project project,
                RemoteConfigsLoader remoteConfigsLoader,
                LatestReleaseLoader latestReleaseLoader) {
        this.project = project
        this.remoteConfigsLoader = remoteConfigsLoader
        this.latestReleaseLoader = latestReleaseLoader

        // Pairs every domain with its testing environment counterpart
        List.metaClass.addTestingEnvDomains << {
            // The closure goes on List's metaclass, so it applies to every list; that is how
            // domains.addTestingEnvDomains() in configureManifest resolves. For example,
            // ["x.app.example"] becomes ["x.app.example", "x.testing.app.example"].
            delegate.collect { [it, it.replace('app.example', 'testing.app.example')] }.flatten()
        }
    }

    def addGetSocialExtension() {
        project.extensions.create("getsocial", GetSocialConfig, project)
        // whenObjectAdded runs only for flavors added after this call, each of which gets its own
        // getsocial block.
        project.android.productFlavors.whenObjectAdded {
            it.extensions.create("getsocial", GetSocialConfig, it)
        }
    }

    def setUpGetSocialDependencies() {
        // The listener fires before a configuration resolves and then unregisters itself, so the
        // repositories and artifacts are added once per build rather than once per resolved
        // configuration.
        project.getGradle().addListener(new DependencyResolutionListener() {
            void beforeResolve(ResolvableDependencies resolvableDependencies) {
                addDependencies()
                addThirdPartyDependencies(resolvableDependencies)
                project.getGradle().removeListener(this)
            }

            void afterResolve(ResolvableDependencies resolvableDependencies) {}
        })
    }

    def setUpManifestProcessing() {
        // all() covers variants that already exist and any created later, and every manifest of
        // every output is rewritten.
        project.android.applicationVariants.all { variant ->
            Utils.enumerateOutputs(variant.outputs) { output ->
                Utils.allManifests(output) { manifestFile ->
                    AndroidManifest androidManifest = new AndroidManifest(manifestFile)
                    configureManifest(androidManifest, variant)
                }
            }
        }
    }

    def addTaskToPrintFingerprint() {
        project.task('printSigningCertificateSHA256') {
            group "GetSocial"
            description Strings.printSha256TaskDescription()

            doLast {
                project.android.signingConfigs.each { signingConfig ->
                    printSHA256ForConfig(signingConfig)
                }
            }
        }
    }

    /**
     * Runs keytool with the config's store and key passwords and captures its stdout.
     * ignoreExitValue keeps a bad keystore from failing the task, so a warning is logged instead.
     */
    private def printSHA256ForConfig(signingConfig) {
        def stdout = new ByteArrayOutputStream()
        def result = project.exec {
            commandLine 'keytool'
            args '-list', '-v', '-keystore', "${signingConfig.storeFile}", '-alias', "${signingConfig.keyAlias}",
                    '-storepass', "${signingConfig.storePassword}", '-keypass', "${signingConfig.keyPassword}"
            standardOutput = stdout
            ignoreExitValue = true
        }
        if (result.exitValue == 0) {
            def sha256 = getSHA256FromKeytoolOutput(stdout.toString())
            LOGGER.println("${signingConfig.name}: $sha256")
        } else {
            LOGGER.warn("Failed to get SHA256 for ${signingConfig.storeFile}: ${stdout.toString()}")
        }
    }

    private static def getSHA256FromKeytoolOutput(String keytoolOutput) {
        // "SHA256 " is seven characters, so the cut lands on the space after the colon. For
        // example, "SHA256: AB:CD\n..." becomes " AB:CD\n...", and the next line trims it down to
        // "AB:CD".
        keytoolOutput = keytoolOutput.substring(keytoolOutput.indexOf("SHA256: ") + "SHA256 ".length())
        keytoolOutput = keytoolOutput.substring(0, keytoolOutput.indexOf("\n")).trim()
        return keytoolOutput
    }

    private def addDependencies() {
        // In dev mode no repositories or artifact dependencies are added here, though the
        // third-party dependencies are still added.
        if (!Utils.inDevMode) {
            addMavenRepo()
            addMavenDependencies()
        }
    }

    private def addThirdPartyDependencies(ResolvableDependencies dependencies) {
        // Uses the implementation configuration when the project defines one and otherwise falls
        // back to compile.
        def configurationName = project.configurations.any { c -> c.name == GetSocialConstants.CONFIG_IMPLEMENTATION }
                ? GetSocialConstants.CONFIG_IMPLEMENTATION
                : GetSocialConstants.CONFIG_COMPILE

        REQUIRED_DEPENDENCIES.forEach { GradleDependency dependency ->
            if (!dependencies.dependencies.any { Dependency existingDependency -> existingDependency.group == dependency.group && existingDependency.name == dependency.name }) {
                project.dependencies.add(configurationName, "${dependency.group}:${dependency.name}:${dependency.version}")
            }
        }
    }

    private def addMavenRepo() {
        def repositories = project.repositories
        repositories.add(repositories.maven { repo -> repo.url = GetSocialConstants.MAVEN })
        // Newer Gradle repository handlers offer a google() shortcut, and older ones get the same
        // repository by URL.
        if (repositories.metaClass.respondsTo(repositories, "google")) {
            repositories.add(repositories.google())
        } else {
            repositories.add(repositories.maven { repo -> repo.url = GOOGLE_MAVEN })
        }
    }

    private def addMavenDependencies() {
        // Dependencies are added only when the loader invokes this callback with the latest
        // release.
        latestReleaseLoader.latestRelease { GetSocialReleaseVersion latestRelease ->
            addMavenDependenciesWithReleaseVersion(latestRelease)
        }
    }

    private def addMavenDependenciesWithReleaseVersion(GetSocialReleaseVersion latestGetSocialRelease) {
        def configurationName = project.configurations.any { c -> c.name == GetSocialConstants.CONFIG_IMPLEMENTATION }
                ? GetSocialConstants.CONFIG_IMPLEMENTATION
                : GetSocialConstants.CONFIG_COMPILE

        // Adds a single GetSocial artifact dependency
        def addDependency = { String at, String name, String version ->
            project.dependencies.add(at, "${GetSocialConstants.ARTIFACT_GROUP}:$name:$version")
        }

        // Adds all required dependencies
        def addAllDependencies = { String at, GetSocialConfig config ->
            String version = config.version ?: latestGetSocialRelease.version

            validateVersion(version)

            if (latestGetSocialRelease.isNewerThan(version)) {
                LOGGER.warn(Strings.newVersionAvailable(latestGetSocialRelease))
            }

            addDependency at, GetSocialConstants.ARTIFACT_CORE, version

            if (config.shouldUseUiLibrary()) {
                addDependency at, GetSocialConstants.ARTIFACT_UI, version
            }
        }

        // Adds dependencies only once if there are no product flavors
        if (project.android.productFlavors.isEmpty()) {
            // Without flavors, the project-level config alone decides the artifacts, which go into
            // the plain configuration.
            return addAllDependencies(configurationName, project.getsocial)
        }

        // If product flavors are used
        project.android.productFlavors.each { flavor ->
            GetSocialConfig config = GetSocialConfig.merge(project.getsocial, flavor.getsocial)
            // Each flavor gets its own configuration, for example flavor "free" with
            // "implementation" gives "freeImplementation".
            addAllDependencies("${flavor.name}${configurationName.capitalize()}", config)
        }
    }

    private def configureManifest(AndroidManifest androidManifest, def buildVariant) {
        String appBundleName = Utils.getPackageName(buildVariant)
        // Flavor configs are folded left from an empty config, so a later flavor in the variant's
        // list overrides an earlier one. The project config then serves as the base beneath the
        // result.
        GetSocialConfig flavorConfig = buildVariant.productFlavors
                .collect { it.getsocial }
                .inject(new GetSocialConfig()) { base, override -> GetSocialConfig.merge(base, override) }
        GetSocialConfig config = GetSocialConfig.merge(project.getsocial, flavorConfig)
        // appId must exist before the remote lookup, which is keyed by it.
        validateLocalConfigs(config)

        // Applies every manifest setting and then saves. It runs either with the loaded remote
        // config or with an empty fallback.
        def decorateManifest = { GetSocialRemoteConfig getSocialRemoteConfig ->

            // Add permissions
            androidManifest.addInternetPermissions()

            // Add App ID
            androidManifest.setAppId(config.appId)

            // Add ContentProvider for zero-init
            if (!config.disableAutoSetup()) {
                androidManifest.addAutoInitContentProvider(appBundleName)
            }

            // Configure default settings
            androidManifest.setAutoRegisterForPush(config.shouldAutoRegisterForPush())
            androidManifest.setAutoInit(config.shouldAutoInit())
            androidManifest.setShowNotificationInForeground(config.foregroundNotifications())

            // Set custom UI configuration
            if (config.uiConfig) {
                // The UI config path is checked against files in the project before it is written
                // into the manifest, and a bad path or unparsable JSON fails the build.
                checkCustomUIConfiguration(config.uiConfig)
                androidManifest.setDefaultUiConfiguration(config.uiConfig)
            }

            // Add Play Store Install Referrer
            androidManifest.addInstallReceiver()

            // Add image content provider
            androidManifest.addImageContentProvider(appBundleName)

            // Add activity for deep linking
            List domains = getSocialRemoteConfig.android.domains

            if (Utils.inDevMode) {
                // In dev mode each domain also gets its testing counterpart through the List
                // extension installed in the constructor.
                domains = domains.addTestingEnvDomains()
            }

            if (!config.disableDeepLinking()) {
                androidManifest.configureDeepLinkingActivity(config.appId, domains)
            }

            androidManifest.setDisableFacebookReferralCheck(config.disableFacebookReferralCheck())

            androidManifest.save()
        }

        remoteConfigsLoader.remoteConfigs(config.appId, { GetSocialRemoteConfig getSocialRemoteConfig ->
            validateRemoteConfigs(getSocialRemoteConfig)
            decorateManifest(getSocialRemoteConfig)
        }, { String error ->
            if (error.contains("Invalid app")) {
                throw new GradleException(Strings.invalidAppId(config.appId))
            }

            LOGGER.warn(Strings.failedToGetRemoteConfigs(error))
            decorateManifest(new GetSocialRemoteConfig())
        })
    }

    private def static validateLocalConfigs(GetSocialConfig localConfigs) {
        check(
                { localConfigs.appId != null },
                { Strings.getSocialAppIdNotSpecified() }
        )
    }

    private def static validateRemoteConfigs(GetSocialRemoteConfig remoteConfig) {
        check(
                { remoteConfig.android.enabled },
                { Strings.platformDisabled() }
        )
    }

    private def static validateVersion(String version) {
        check(
                { version != null },
                { Strings.getSocialVersionNotSpecified() }
        )
        check(
                { version.tokenize('.').collect { it.isInteger() }.inject { a, b -> a && b } },
                { Strings.getSocialInvalidVersion(version) }
        )
    }

    /**
     * The message closure is evaluated only when the condition fails, and the failure surfaces as
     * a GradleException.
     */
    private def static check(Closure<Boolean> condition, Closure<String> errorMessage) {
        if (!condition()) {
            throw new GradleException(errorMessage())
        }
    }

    /**
     * A plain holder for a group, name and version, used only to describe REQUIRED_DEPENDENCIES.
     */
    @PackageScope
    static class GradleDependency {

        private String name
        private String group
        private String version

        GradleDependency(String group, String name, String version) {
            this.name = name
            this.group = group
            this.version = version

        }
    }

    private def checkCustomUIConfiguration(String uiConfigPath) {
        if (uiConfigPath == null)
            return true

        // Candidates are every .json file under the project directory, excluding paths that
        // contain "/build/".
        def allJsonFiles = project.fileTree(project.getProjectDir()).files
                .findAll {it.absolutePath.endsWith(".json") && !it.absolutePath.contains("/build/")}
        def uiConfigFiles = null
        check(
                {
                    // A path ending in ".json" is matched as a file-path suffix. Otherwise it
                    // names a directory: a trailing slash is dropped, and files whose parent path
                    // ends with it are matched. For example, "ui/" becomes "ui" and matches
                    // ".../app/ui/theme.json".
                    if (uiConfigPath.endsWith(".json")) {
                        uiConfigFiles = allJsonFiles.findAll {it.absolutePath.endsWith(uiConfigPath)}
                    } else {
                        if (uiConfigPath.endsWith("/"))
                            uiConfigPath = uiConfigPath.substring(0, uiConfigPath.length() - 1)
                        uiConfigFiles = allJsonFiles.findAll {it.parentFile.absolutePath.endsWith(uiConfigPath)}
                    }
                    // Exactly one match is required, so both zero matches and two or more JSON
                    // files in the named directory fail.
                    uiConfigFiles.size() == 1
                },
                { Strings.invalidCustomUiConfigPath(uiConfigPath) }
        )

        check(
                {
                    def isValid = true
                    try {
                        def slurper = new JsonSlurper()
                        // The single matched file must parse as JSON. A parse error is logged and
                        // then turned into a build failure by check.
                        slurper.parse(uiConfigFiles.first())
                    } catch(Exception exception) {
                        LOGGER.error(exception.toString())
                        isValid = false
                    }
                    isValid
                },
                { Strings.invalidCustomUiConfigContent() }
        )
    }
}

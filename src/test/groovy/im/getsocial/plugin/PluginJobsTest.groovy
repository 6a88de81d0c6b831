/*
 * One test a job of shared/JOBS.md: each copies example/app, applies it through the host runner
 * (ProjectBuilder, the Android stand-in and the plugin by its id) and checks what the job makes.
 */
package im.getsocial.plugin

import com.sun.net.httpserver.HttpServer
import im.getsocial.plugin.entity.GetSocialConfig
import org.gradle.api.Project
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.ApiServer
import stubs.HostRunner

import static org.junit.jupiter.api.Assertions.*

class PluginJobsTest {
    @TempDir
    File dir

    // Copies example/app into the temp folder but leaves out its build output, so no earlier
    // build's manifests or files come along. The folder itself is not wiped between calls, so
    // files written by earlier builds in the same test stay in place. The system properties are
    // set only for this one run. They are cleared in finally, even when the build throws, so later
    // builds in the same JVM don't see them.
    private Project build(Map<String, String> properties, List<String> steps) {
        new AntBuilder().copy(todir: dir) { fileset(dir: 'example/app', excludes: 'build/**') }
        properties.each { key, value -> System.setProperty(key, value) }
        try {
            return HostRunner.run(dir, steps)
        } finally {
            properties.keySet().each { System.clearProperty(it) }
        }
    }

    // Reads the file that the variant's manifest task wrote. It throws if that task did not run
    // for the variant.
    private String manifest(String variant) {
        new File(dir, "build/intermediates/merged_manifests/${variant}/AndroidManifest.xml").text
    }

    // Lists the declared dependencies, not the resolved ones, as group:name:version in declaration
    // order. The assertEquals calls on these lists therefore depend on that order.
    private static List<String> dependencies(Project project, String configuration) {
        project.configurations.getByName(configuration).dependencies.collect { "${it.group}:${it.name}:${it.version}".toString() }
    }

    @Test
    void extensionOnProjectAndFlavorsMerges() {
        // An empty steps list only applies build.gradle and runs the afterEvaluate actions, which
        // is enough to read the extensions.
        Project project = build([:], [])
        GetSocialConfig merged = GetSocialConfig.merge(project.getsocial, project.android.productFlavors.free.getsocial)
        // The appId comes through the merge even though the flavor leaves it unset, because an
        // unset value falls through to the project's.
        assertEquals('demo-app', merged.appId)
        assertTrue(merged.shouldUseUiLibrary())
        // shouldAutoInit gives true while autoInit is unset, so this false must be set in the
        // project or in the paid flavor.
        assertFalse(GetSocialConfig.merge(project.getsocial, project.android.productFlavors.paid.getsocial).shouldAutoInit())
    }

    @Test
    void dependenciesPerFlavorAndVersionErrors() {
        Project project = build([:], ['--resolve'])
        assertEquals(['im.getsocial:getsocial-core:6.9.0', 'im.getsocial:getsocial-ui:6.9.0'], dependencies(project, 'freeImplementation'))
        assertEquals(['im.getsocial:getsocial-core:6.9.0'], dependencies(project, 'paidImplementation'))
        assertTrue(dependencies(project, 'implementation').contains('com.android.installreferrer:installreferrer:1.1'))

        // Gradle wraps the plugin's exception, so the message is taken from the innermost cause.
        def invalid = assertThrows(Exception) { build(['example.version': '6.x'], ['--resolve']) }
        assertTrue(rootMessage(invalid).contains(Strings.getSocialInvalidVersion('6.x')))
        def none = assertThrows(Exception) { build(['example.version': 'none'], ['--resolve']) }
        assertTrue(rootMessage(none).contains(Strings.getSocialVersionNotSpecified()))

        // In developer mode the free flavor gets no SDK dependencies at all.
        project = build(['im.getsocial.plugin.developerMode': 'true'], ['--resolve'])
        assertEquals([], dependencies(project, 'freeImplementation'))
    }

    @Test
    void manifestRewrittenAndItsErrors() {
        // Mock mode needs no network; the host mock.app.example comes from the mock connector's
        // configuration.
        build(['im.getsocial.plugin.mocks': 'true', 'im.getsocial.plugin.developerMode': 'true'], ['processFreeDebugManifest'])
        String text = manifest('freeDebug')
        ['android.permission.INTERNET', 'android:value="demo-app"', 'im.getsocial.example.free.AutoInitSdkContentProvider',
         'MultipleInstallReferrerReceiver', 'smartinvite.images.provider', 'android:value="ui/"', 'android:host="mock.app.example"',
         'android:host="mock.testing.app.example"', 'DisableFacebookReferralCheck'].each { assertTrue(text.contains(it), it) }

        def badPath = assertThrows(Exception) { build(['im.getsocial.plugin.mocks': 'true', 'example.uiConfig': 'missing/'], ['processFreeDebugManifest']) }
        // The path is given as 'missing/', but the expected message names 'missing' without the
        // slash.
        assertEquals(Strings.invalidCustomUiConfigPath('missing'), rootMessage(badPath))
        // Edits the copied project's own manifest: removes the launcher category and strips every
        // autoVerify intent filter. The non-greedy (?s) pattern removes each filter on its own,
        // even across lines.
        new File(dir, 'src/main/AndroidManifest.xml').text = manifest('freeDebug').replace('android.intent.category.LAUNCHER', 'other')
                .replaceAll(/(?s)<intent-filter android:autoVerify.*?<\/intent-filter>/, '')
        // Calls HostRunner.run directly rather than build, because build would copy example/app
        // again and overwrite the edited manifest. No system properties are set for this run.
        def noLauncher = assertThrows(Exception) { HostRunner.run(dir, ['processFreeDebugManifest']) }
        assertTrue(rootMessage(noLauncher).contains('LauncherActivity'))
    }

    @Test
    void remoteConfigsFromServerThenCache() {
        // Port 0 lets the system pick a free port, which is then read back from server.address.
        HttpServer server = ApiServer.start(0, new File('stubs/data/apps.json'))
        Map api = ['im.getsocial.plugin.apiUrl': "http://localhost:${server.address.port}/plugin".toString()]
        try {
            build(api, ['processPaidDebugManifest'])
            assertTrue(manifest('paidDebug').contains('android:host="demo-alt.app.example"'))
            // api + [...] makes a new map, so the shared api map keeps only the URL.
            def invalid = assertThrows(Exception) { build(api + ['example.appId': 'no-such-app'], ['processPaidDebugManifest']) }
            assertEquals(Strings.invalidAppId('no-such-app').toString(), rootMessage(invalid))
            def disabled = assertThrows(Exception) { build(api + ['example.appId': 'disabled-app'], ['processPaidDebugManifest']) }
            assertEquals(Strings.platformDisabled(), rootMessage(disabled))
        } finally {
            server.stop(0)
        }
        // After the server stops, no remote configuration can come from it. Deleting the merged
        // manifests forces the next run to write the manifest again.
        new File(dir, 'build/intermediates/merged_manifests').deleteDir()
        build(api, ['processPaidDebugManifest'])
        assertTrue(manifest('paidDebug').contains('android:host="demo.app.example"'))
    }

    @Test
    void mockModeGivesReleaseAndConfigWithoutNetwork() {
        // The same 'none' that fails above is accepted here and gives 6.9.0, the mock release's
        // version.
        Project project = build(['im.getsocial.plugin.mocks': 'true', 'example.version': 'none'], ['--resolve', 'processPaidReleaseManifest'])
        assertEquals(['im.getsocial:getsocial-core:6.9.0'], dependencies(project, 'paidImplementation'))
        assertTrue(manifest('paidRelease').contains('android:host="mock.app.example"'))
    }

    @Test
    void printsSigningCertificateSha256() {
        // keytool writes into dir before any build, so the folder has to exist first.
        dir.mkdirs()
        def keytool = ['keytool', '-genkeypair', '-keystore', new File(dir, 'example.jks').path, '-storepass', 'example-pass',
                       '-keypass', 'example-pass', '-alias', 'example', '-keyalg', 'RSA', '-dname', 'CN=Example', '-validity', '365'].execute()
        assertEquals(0, keytool.waitFor())
        PrintStream out = System.out
        def captured = new ByteArrayOutputStream()
        // autoflush is on, so everything printed reaches the buffer before it is read.
        System.out = new PrintStream(captured, true)
        try {
            build([:], ['printSigningCertificateSHA256'])
            // A wrong store password must not fail the build, since build would throw. This run
            // must also print no fingerprint.
            build(['example.storePassword': 'wrong'], ['printSigningCertificateSHA256'])
        } finally {
            System.out = out
        }
        // Exactly one match is expected: 32 hex pairs, which is a SHA-256 digest, after the alias.
        // That match comes from the first run only.
        assertEquals(1, captured.toString().findAll(/example: ([0-9A-F]{2}:){31}[0-9A-F]{2}/).size(), captured.toString())
    }

    // Follows cause links until one has no cause, and returns that innermost message.
    private static String rootMessage(Throwable failure) {
        while (failure.cause != null) {
            failure = failure.cause
        }
        return failure.message
    }
}

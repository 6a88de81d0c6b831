/*
 * Rules the jobs rest on: settings merge, release comparison, the loaders' cache fallbacks and
 * AndroidManifest's edits.
 */
package im.getsocial.plugin

import im.getsocial.plugin.api.RemoteServerConnector
import im.getsocial.plugin.cache.Cache
import im.getsocial.plugin.entity.GetSocialConfig
import im.getsocial.plugin.entity.GetSocialReleaseVersion
import im.getsocial.plugin.release.LatestReleaseLoader
import im.getsocial.plugin.remote_configs.RemoteConfigsLoader
import org.gradle.api.GradleException
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class RulesTest {
    @TempDir
    File dir

    // Coerces a closure to the interface. It calls back synchronously, as the loaders expect: a
    // null body fails with 'offline', and any other body succeeds.
    private static RemoteServerConnector answering(String body) {
        return { String url, Closure onSuccess, Closure onFailure -> body == null ? onFailure('offline') : onSuccess(body) } as RemoteServerConnector
    }

    @Test
    void mergeKeepsBaseValuesTheOverrideLeavesUnset() {
        // tap sets the properties and returns the same object. The override leaves appId and
        // autoInit unset.
        GetSocialConfig merged = GetSocialConfig.merge(new GetSocialConfig().tap { appId = 'a'; version = '1.0'; autoInit = false },
                new GetSocialConfig().tap { version = '2.0'; useUiLibrary = true })
        assertEquals(['a', '2.0'], [merged.appId, merged.version])
        // useUiLibrary is set by the override and autoInit by the base. autoRegisterForPush is
        // unset in both, so it takes its default of true.
        assertEquals([true, false, true], [merged.shouldUseUiLibrary(), merged.shouldAutoInit(), merged.shouldAutoRegisterForPush()])
    }

    @Test
    void releaseComparisonIsNumeric() {
        // Versions are compared part by part as numbers: 10 > 9, although as text '6.10.0' sorts
        // before '6.9.0'.
        assertTrue(new GetSocialReleaseVersion(version: '6.10.0').isNewerThan('6.9.0'))
        // A missing part does not make '1.2.0' newer than '1.2'.
        assertFalse(new GetSocialReleaseVersion(version: '1.2.0').isNewerThan('1.2'))
        // A release with no version is never newer.
        assertFalse(new GetSocialReleaseVersion().isNewerThan('6.9.0'))
        // The '-beta' suffix does not stop 1.2.1 from being higher than 1.2.
        assertEquals(GetSocialConstants.COMPARATOR_HIGHER, Utils.compareStringVersions('1.2.1-beta', '1.2'))
    }

    @Test
    void remoteConfigsFallBackToCacheThenFail() {
        // All the loaders share one cache folder, so a later loader sees what an earlier one
        // stored.
        Cache cache = new Cache(dir)
        String ok = '{"android": {"enabled": true, "domains": ["x.app.example"]}}'
        def loaded = []
        new RemoteConfigsLoader('http://localhost', answering(ok), cache).remoteConfigs('a', { loaded << it.android.domains }, { fail(it) })
        // The second loader is offline, so app 'a' is served from the cache that the first call
        // filled.
        new RemoteConfigsLoader('http://localhost', answering(null), cache).remoteConfigs('a', { loaded << it.android.domains }, { fail(it) })
        assertEquals([['x.app.example'], ['x.app.example']], loaded)
        def errors = []
        // App 'b' uses its own cache key, so there is nothing to fall back on. The connector's
        // error text reaches onFailure unchanged.
        new RemoteConfigsLoader('http://localhost', answering(null), cache).remoteConfigs('b', { fail('no cache for b') }, { errors << it })
        assertEquals(['offline'], errors)
    }

    @Test
    void latestReleaseFallsBackToCacheThenEmpty() {
        def versions = []
        // Each loader gets a new Cache on the same folder, so what carries over is the files, not
        // the object. With an empty folder, the first call gives a release with a null version.
        new LatestReleaseLoader('u', answering(null), new Cache(dir)).latestRelease { versions << it.version }
        new LatestReleaseLoader('u', answering('{"version": "6.9.1"}'), new Cache(dir)).latestRelease { versions << it.version }
        new LatestReleaseLoader('u', answering(null), new Cache(dir)).latestRelease { versions << it.version }
        assertEquals([null, '6.9.1', '6.9.1'], versions)
    }

    @Test
    void manifestEditsReplaceRatherThanDuplicate() {
        File file = new File(dir, 'AndroidManifest.xml')
        file.text = '''<manifest xmlns:android="http://schemas.android.com/apk/res/android" android:versionCode="1"><application>
            <activity android:name=".Main"><intent-filter><action android:name="android.intent.action.MAIN"/>
                <category android:name="android.intent.category.LAUNCHER"/></intent-filter></activity>
            <activity android:name=".Links"><meta-data android:name="im.getsocial.sdk.DeepLinkingActivity"/></activity>
            <receiver android:name="im.getsocial.sdk.invites.InstallReferrerReceiver"/></application></manifest>'''
        // A second pass over the file it wrote must replace entries, not add them. The appId
        // written on the second pass, id1, must be the only one left.
        2.times {
            AndroidManifest manifest = new AndroidManifest(file)
            manifest.addInternetPermissions()
            manifest.setAppId("id${it}")
            manifest.addInstallReceiver()
            manifest.addImageContentProvider('com.app')
            manifest.configureDeepLinkingActivity('id', ['x.app.example'])
            manifest.save()
        }
        def xml = new XmlSlurper().parse(file)
        assertEquals(1, xml.'uses-permission'.findAll { it.'@android:name' == 'android.permission.INTERNET' }.size())
        assertEquals(['id1'], xml.application.'meta-data'.findAll { it.'@android:name' == 'im.getsocial.sdk.AppId' }*.'@android:value'*.text())
        // The original InstallReferrerReceiver is replaced, not kept alongside the new receiver.
        assertEquals(['im.getsocial.sdk.invites.MultipleInstallReferrerReceiver'], xml.application.receiver*.'@android:name'*.text())
        assertEquals(1, xml.application.provider.size())
        // The host goes only into the second activity, the one carrying the DeepLinkingActivity
        // meta-data. The launcher activity gets none.
        assertEquals([0, 1], xml.application.activity*.'intent-filter'*.data*.findAll { it.'@android:host' == 'x.app.example' }*.size())

        // With neither a launcher category nor the deep-link marker, there is no activity to
        // configure, so a GradleException is expected.
        file.text = file.text.replace('android.intent.category.LAUNCHER', 'x').replace('im.getsocial.sdk.DeepLinkingActivity', 'x')
        assertThrows(GradleException) { new AndroidManifest(file).configureDeepLinkingActivity('id', []) }
    }
}

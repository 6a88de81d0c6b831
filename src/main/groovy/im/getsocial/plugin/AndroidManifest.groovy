/*
 * Edits an Android manifest in place to register an SDK's permissions, meta-data, providers,
 * install receiver and deep links. The constructor parses the file once into a Groovy node tree,
 * each public method changes that shared tree, and nothing reaches disk until save() serializes it
 * back as UTF-8. Meta-data and providers are replaced when a matching entry already exists, so
 * repeated runs do not duplicate them, and permissions are added only when absent. Apart from
 * permissions, every edit goes under the first application element, which the manifest must
 * therefore contain.
 */
package im.getsocial.plugin

import groovy.xml.Namespace
import groovy.xml.XmlParser
import groovy.xml.XmlUtil
import org.gradle.api.GradleException

class AndroidManifest {
    /**
     * android.name and similar yield the qualified attribute keys that XmlParser stores, so
     * lookups on parsed nodes match android:-prefixed attributes.
     */
    private static final Namespace android = new Namespace("http://schemas.android.com/apk/res/android", "android")
    private final File manifestFile
    private final Node manifestXml

    AndroidManifest(File manifestFile) {
        this.manifestFile = manifestFile
        // The tree is parsed once here, and every later method reads and mutates this same
        // instance.
        manifestXml = new XmlParser().parse(this.manifestFile)
    }

    def addInternetPermissions() {
        addUsesPermissions("android.permission.INTERNET")
        addUsesPermissions("android.permission.ACCESS_NETWORK_STATE")
    }

    def setAppId(String appId) {
        setMetaTag("im.getsocial.sdk.AppId", appId)
    }

    def setAutoInit(boolean autoInit) {
        setMetaTag("im.getsocial.sdk.AutoInitSdk", autoInit.toString())
    }

    def setShowNotificationInForeground(boolean foregroundNotificationsEnabled) {
        setMetaTag("im.getsocial.sdk.ShowNotificationInForeground", foregroundNotificationsEnabled.toString())
    }

    def addAutoInitContentProvider(appBundleName) {
        addContentProvider(
                ('android:authorities'): "${appBundleName}.AutoInitSdkContentProvider",
                ('android:exported'): 'true',
                ('android:enabled'): 'true',
                ('android:name'): 'im.getsocial.sdk.AutoInitSdkContentProvider')
    }

    def setAutoRegisterForPush(boolean autoRegister) {
        setMetaTag("im.getsocial.sdk.AutoRegisterForPush", autoRegister.toString())
    }

    def setDefaultUiConfiguration(String uiConfiguration) {
        setMetaTag("im.getsocial.sdk.UiConfigurationFile", uiConfiguration)
    }

    def setDisableFacebookReferralCheck(boolean disableFacebookReferralCheck) {
        setMetaTag("im.getsocial.sdk.DisableFacebookReferralCheck", disableFacebookReferralCheck.toString())
    }

    def addInstallReceiver() {
        // Freshly built nodes use plain 'android:...' string keys, which serialize as prefixed
        // attributes.
        Node receiver = new Node(null, "receiver", [
                ('android:name'): 'im.getsocial.sdk.invites.MultipleInstallReferrerReceiver',
                ('android:exported'): 'true'
        ])

        Node intentFilter = receiver.appendNode("intent-filter")
        intentFilter.appendNode("action", [('android:name'): 'com.android.vending.INSTALL_REFERRER'])

        // Drop any previously registered referrer receiver before inserting the new one first
        Node oldReceiver = application().receiver.find { ['im.getsocial.sdk.invites.MultipleInstallReferrerReceiver',
                'im.getsocial.sdk.invites.InstallReferrerReceiver'].contains(it.attributes()[android.name]) }
        // Both the current and the older receiver class names count as a previous registration,
        // but only the first match is removed.
        if (oldReceiver)
            application().remove(oldReceiver)

        // Index 0 makes the receiver the first child of application rather than appending it at
        // the end.
        application().children().add(0, receiver)
    }

    def configureDeepLinkingActivity(String appId, List<String> appLinks) {
        // Prefers an activity carrying the DeepLinkingActivity meta-data marker and falls back to
        // the launcher activity only when no activity has it.
        Node deepLinkingActivity = application().activity.find { activity ->
            return activity."meta-data".find {metaData -> metaData.attribute(android.name) == 'im.getsocial.sdk.DeepLinkingActivity' } != null
        } ?: launcherActivity()

        // Remove existing GetSocial deep link entries from all activities
        application().activity."intent-filter".data.findAll { Node intentData ->
            appLinks.contains(intentData.attribute(android.host)) || intentData.attribute(android.scheme) == "getsocial"
        }.each { Node node -> node.parent().remove(node) }

        // Stale deep-link data is already stripped by this point, so the tree is modified even
        // when the exception is thrown.
        if (deepLinkingActivity) {
            addDeepLinksToActivity(appId, appLinks, deepLinkingActivity)
        } else {
            throw new GradleException("Failed to find LauncherActivity, check your AndroidManifest.xml")
        }
    }

    private static def addDeepLinksToActivity(String appId, List<String> appLinks, Node activity) {
        // For appLinks [a, b] this yields one autoVerify filter holding two https data entries,
        // one per host, plus a second filter for getsocial with appId as its host.
        def appLinksIntentFilter = createAppLinkIntentFilter(true)

        appLinks.each { appLink ->
            appLinksIntentFilter.appendNode("data", [
                    ('android:scheme'): 'https',
                    ('android:host'): appLink
            ])
        }
        def schemeIntentFilter = createAppLinkIntentFilter(false)
        schemeIntentFilter.appendNode("data", [
                ('android:scheme'): 'getsocial',
                ('android:host'): appId
        ])
        activity.append(appLinksIntentFilter)
        activity.append(schemeIntentFilter)
    }

    private def launcherActivity() {
        // A match needs the MAIN action and the LAUNCHER category inside the same intent-filter;
        // the result is null when no activity qualifies.
        return application().activity.find { activity ->
            return activity."intent-filter".find {
                intentFilter -> intentFilter.action.find { action -> action.attributes()[android.name] == "android.intent.action.MAIN" } &&
                    intentFilter.category.find { category -> category.attributes()[android.name] == "android.intent.category.LAUNCHER" }
            }
        }
    }

    def addImageContentProvider(appBundleName) {
        addContentProvider(
                ('android:authorities'): "${appBundleName}.smartinvite.images.provider",
                ('android:exported'): 'true',
                ('android:grantUriPermissions'): 'true',
                ('android:name'): 'im.getsocial.sdk.invites.ImageContentProvider')
    }

    def save() {
        manifestFile.write(XmlUtil.serialize(manifestXml), "UTF-8")
    }

    private def addUsesPermissions(String name) {
        // The permission is appended to the manifest root, not to application, and only when no
        // uses-permission with that name exists.
        if (!manifestXml."uses-permission".find {it.attributes()[android.name] == name}) {
            return manifestXml.appendNode("uses-permission", [('android:name'): name])
        }
    }

    private def setMetaTag(String name, String value) {
        Node newMetaTag = new Node(null, "meta-data", [
                ('android:name'): name,
                ('android:value'): value
        ])
        // Matching is by android:name only; replaceNode keeps the old entry's position, while a
        // new tag goes at the end of application.
        Node existingMetaTag = application()."meta-data".find {it.attributes()[android.name] == name}

        if (existingMetaTag) {
            existingMetaTag.replaceNode(newMetaTag)
        } else {
            application().append(newMetaTag)
        }
    }

    private def addContentProvider(Map properties) {
        String authorities = properties['android:authorities']
        Node newProvider = new Node(null, "provider", properties)
        // Providers are matched by authorities rather than class name, so an entry with the same
        // authority but a different name is overwritten.
        Node existingProvider = application().provider.find {it.attributes()[android.authorities] == authorities}

        if (existingProvider) {
            existingProvider.replaceNode(newProvider)
        } else {
            application().append(newProvider)
        }
    }

    private Node application() {
        // Only the first application element is used; first() throws when the manifest has none.
        return manifestXml.application.first()
    }

    private static Node createAppLinkIntentFilter(boolean autoVerify) {
        // Only the https filter is built with autoVerify true, and the custom-scheme filter gets
        // false.
        Node intentFilter = new Node(null, "intent-filter", [('android:autoVerify'): String.valueOf(autoVerify)])
        intentFilter.appendNode("action", [('android:name'): 'android.intent.action.VIEW'])
        intentFilter.appendNode("category", [('android:name'): 'android.intent.category.DEFAULT'])
        intentFilter.appendNode("category", [('android:name'): 'android.intent.category.BROWSABLE'])
        return intentFilter
    }
}

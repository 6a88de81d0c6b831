/*
 * The getsocial { } settings of a project or a product flavor. Every value starts unset (null), so
 * merge can tell which values an override sets; the switch methods give each switch's default while
 * it is unset.
 */
package im.getsocial.plugin.entity

class GetSocialConfig {
    private static final List<String> PROPERTIES = ['appId', 'version', 'uiConfig', 'useUiLibrary',
            'disableAutoSetup', 'autoRegisterForPush', 'autoInit', 'foregroundNotifications',
            'disableDeepLinking', 'disableFacebookReferralCheck']

    String appId
    String version
    String uiConfig
    Boolean useUiLibrary
    Boolean disableAutoSetup
    Boolean autoRegisterForPush
    Boolean autoInit
    Boolean foregroundNotifications
    Boolean disableDeepLinking
    Boolean disableFacebookReferralCheck

    GetSocialConfig() {
    }

    /**
     * extensions.create hands in the project or flavor that owns the extension.
     */
    GetSocialConfig(Object owner) {
    }

    boolean shouldUseUiLibrary() {
        return useUiLibrary ?: false
    }

    boolean disableAutoSetup() {
        return disableAutoSetup ?: false
    }

    boolean shouldAutoRegisterForPush() {
        return autoRegisterForPush == null ? true : autoRegisterForPush
    }

    boolean shouldAutoInit() {
        return autoInit == null ? true : autoInit
    }

    boolean foregroundNotifications() {
        return foregroundNotifications ?: false
    }

    boolean disableDeepLinking() {
        return disableDeepLinking ?: false
    }

    boolean disableFacebookReferralCheck() {
        return disableFacebookReferralCheck ?: false
    }

    /**
     * Each value the override sets wins; a value it leaves unset falls through to the base.
     */
    static GetSocialConfig merge(GetSocialConfig base, GetSocialConfig override) {
        GetSocialConfig merged = new GetSocialConfig()
        PROPERTIES.each { name ->
            merged."${name}" = override."${name}" != null ? override."${name}" : base."${name}"
        }
        return merged
    }
}

/*
 * The app's configuration from the GetSocial API: whether the Android platform is enabled and
 * which deep-link domains it uses. The default config has no domains.
 */
package im.getsocial.plugin.entity

class GetSocialRemoteConfig {
    Android android = new Android()

    static class Android {
        boolean enabled
        List<String> domains = []
    }
}

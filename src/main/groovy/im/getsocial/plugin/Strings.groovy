/*
 * Builds the user-facing texts for plugin errors, warnings and task descriptions. Messages that
 * take an argument interpolate it into a Groovy GString, so those methods return a GString rather
 * than a String; the others return plain String literals.
 */
package im.getsocial.plugin

import im.getsocial.plugin.entity.GetSocialReleaseVersion

class Strings {
    /**
     * The text includes a ready-to-paste getsocial { appId ... } block whose escaped quotes make
     * the snippet valid Gradle syntax.
     */
    public static def getSocialAppIdNotSpecified() {
        return "You haven\'t specified GetSocial App ID in your build.gradle file.\n" +
                "Check it on the GetSocial Dashboard and add it to your build.gradle after `apply plugin: \'im.getsocial\'`:\n" +
                "getsocial {\n" +
                "    appId \"your-app-id-here\"\n" +
                "}"
    }

    /**
     * Single quotes around the ID keep an empty or whitespace value visible in the message.
     */
    public static def invalidAppId(String appId) {
        return "Invalid GetSocial App ID: '${appId}'.\n" +
                "Check your GetSocial App ID on GetSocial Dashboard."
    }

    public static def getSocialVersionNotSpecified() {
        return "Can not get GetSocial version.\n" +
                "Specify version of GetSocial for your project or flavor.\n" +
                "Or check your Internet connection and the latest version will be checked out."
    }

    public static def getSocialInvalidVersion(String version) {
        return "Failed to parse GetSocial version - ${version}.\n" +
                "Use semantic version, e.g. \"6.9.0\"."
    }

    /**
     * Reads only latestVersion.version, so a null argument throws while the text is built.
     */
    public static def newVersionAvailable(GetSocialReleaseVersion latestVersion) {
        return "There is a newer version of GetSocial: ${latestVersion.version}\n" +
                "Update the version of the SDK in the getsocial extension in `build.gradle`."
    }

    /**
     * Same prefix as usingCachedRemoteConfigs, but this message reports falling back to default
     * configurations rather than the cache.
     */
    public static def failedToGetRemoteConfigs(String error) {
        return "Failed to load GetSocial Configurations: ${error}\n" +
                "Using default configurations."
    }

    public static def platformDisabled() {
        return "\"Android\" platform is disabled for your applications. Enable platform \"Android\" on GetSocial Dashboard."
    }

    public static def usingCachedRemoteConfigs(String error) {
        return "Failed to load GetSocial Configurations: ${error}.\n" +
                "Using cached configuration."
    }

    public static def printSha256TaskDescription() {
        return "Print SHA256 signing certificates fingerprints."
    }

    /**
     * Plain concatenation, so a null path shows up as the text "null".
     */
    public static def invalidCustomUiConfigPath(String path) {
        return "The custom Ui configuration cannot be found at " + path
    }

    public static def invalidCustomUiConfigContent() {
        return "Custom Ui configuration content is invalid"
    }
}

/*
 * Shared constants: vendor repository and download addresses, artifact coordinates, Gradle
 * configuration names and comparison results.
 */
package im.getsocial.plugin

class GetSocialConstants {
    static final String MAVEN = "https://maven.sdkvendor.example"
    static final String ARTIFACT_GROUP = "im.getsocial"
    static final String ARTIFACT_CORE = "getsocial-core"
    static final String ARTIFACT_UI = "getsocial-ui"

    static final String API = "https://api.sdkvendor.example/plugin"
    static final String LATEST_JSON = "https://downloads.sdkvendor.example/android/releases/latest.json"

    /**
     * Gradle's older and newer dependency configuration names.
     */
    static final String CONFIG_COMPILE = "compile"
    static final String CONFIG_IMPLEMENTATION = "implementation"

    /**
     * Values follow the compareTo sign convention.
     */
    static final int COMPARATOR_HIGHER = 1
    static final int COMPARATOR_LOWER = -1
    static final int COMPARATOR_EQUAL = 0
}

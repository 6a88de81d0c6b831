/*
 * Reads the latest SDK release from latest.json and keeps each good answer in the cache. It always
 * calls back: with the loaded release, else the cached one, else an empty release with no version.
 */
package im.getsocial.plugin.release

import groovy.json.JsonSlurper
import im.getsocial.plugin.api.RemoteServerConnector
import im.getsocial.plugin.cache.Cache
import im.getsocial.plugin.entity.GetSocialReleaseVersion

class LatestReleaseLoader {
    private static final String CACHE_KEY = "latest_release"

    private final String url
    private final RemoteServerConnector connector
    private final Cache cache

    LatestReleaseLoader(String url, RemoteServerConnector connector, Cache cache) {
        this.url = url
        this.connector = connector
        this.cache = cache
    }

    def latestRelease(Closure onRelease) {
        String body = null
        connector.get(url, { String answer -> body = answer }, { String ignored -> })

        GetSocialReleaseVersion release = parse(body)
        if (release != null) {
            cache.put(CACHE_KEY, body)
            return onRelease(release)
        }
        return onRelease(parse(cache.get(CACHE_KEY)) ?: new GetSocialReleaseVersion())
    }

    private static GetSocialReleaseVersion parse(String json) {
        try {
            String version = new JsonSlurper().parseText(json).version
            return version ? new GetSocialReleaseVersion(version: version) : null
        } catch (Exception ignored) {
            return null
        }
    }
}

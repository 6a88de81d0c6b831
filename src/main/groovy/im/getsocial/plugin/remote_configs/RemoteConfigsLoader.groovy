/*
 * Loads the app's remote configuration from the GetSocial API and keeps each good answer in the
 * cache. When a load fails, the cached answer for the same app id is used with a warning; with none
 * the error goes to onFailure.
 */
package im.getsocial.plugin.remote_configs

import groovy.json.JsonSlurper
import im.getsocial.plugin.GetSocialLog
import im.getsocial.plugin.Strings
import im.getsocial.plugin.api.RemoteServerConnector
import im.getsocial.plugin.cache.Cache
import im.getsocial.plugin.entity.GetSocialRemoteConfig

class RemoteConfigsLoader {
    private final String apiUrl
    private final RemoteServerConnector connector
    private final Cache cache

    RemoteConfigsLoader(String apiUrl, RemoteServerConnector connector, Cache cache) {
        this.apiUrl = apiUrl
        this.connector = connector
        this.cache = cache
    }

    def remoteConfigs(String appId, Closure onSuccess, Closure onFailure) {
        String cacheKey = "remote_configs_${appId}"
        String url = "${apiUrl}/remote_configs?app_id=${URLEncoder.encode(appId, 'UTF-8')}"
        String body = null
        String error = null
        connector.get(url, { String answer -> body = answer }, { String failure -> error = failure })

        GetSocialRemoteConfig config = body == null ? null : parse(body)
        if (config != null) {
            cache.put(cacheKey, body)
            return onSuccess(config)
        }
        error = error ?: "Invalid configuration: ${body}"
        String cached = cache.get(cacheKey)
        if (cached != null) {
            GetSocialLog.logger().warn(Strings.usingCachedRemoteConfigs(error))
            return onSuccess(parse(cached))
        }
        return onFailure(error)
    }

    private static GetSocialRemoteConfig parse(String json) {
        try {
            def android = new JsonSlurper().parseText(json).android
            return new GetSocialRemoteConfig(android: new GetSocialRemoteConfig.Android(
                    enabled: android.enabled as boolean, domains: (android.domains ?: []) as List<String>))
        } catch (Exception ignored) {
            return null
        }
    }
}

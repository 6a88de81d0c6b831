/*
 * Fetches a text resource for the loaders. The request is synchronous: exactly one of the two
 * closures is called before get returns, onSuccess with the response body, onFailure with an error
 * text.
 */
package im.getsocial.plugin.api

interface RemoteServerConnector {
    void get(String url, Closure onSuccess, Closure onFailure)
}

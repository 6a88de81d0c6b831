/*
 * STAND-IN for the vendor's API server, which is not to be had: an HTTP server on localhost that
 * answers the remote configs request (.../remote_configs?app_id=<id>) from a JSON data file keyed
 * by app id, and answers 400 "Invalid app" for an id the file does not hold.
 * Usage: ApiServer <port> [data file, default stubs/data/apps.json]
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class ApiServer {
    static void main(String[] args) {
        HttpServer server = start(args[0] as int, new File(args.length > 1 ? args[1] : 'stubs/data/apps.json'))
        println "API server stand-in on http://localhost:${server.address.port}"
    }

    static HttpServer start(int port, File dataFile) {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
        server.createContext('/') { HttpExchange exchange -> answer(exchange, dataFile) }
        server.start()
        return server
    }

    private static void answer(HttpExchange exchange, File dataFile) {
        URI uri = exchange.requestURI
        Map query = (uri.rawQuery ?: '').tokenize('&').collectEntries {
            List pair = it.split('=', 2) as List
            [(pair[0]): URLDecoder.decode(pair.size() > 1 ? pair[1] : '', 'UTF-8')]
        }
        Map apps = new JsonSlurper().parse(dataFile) as Map
        int code = 200
        String body
        if (!uri.path.endsWith('/remote_configs')) {
            code = 404
            body = JsonOutput.toJson([error: "Unknown path ${uri.path}".toString()])
        } else if (!apps.containsKey(query.app_id)) {
            code = 400
            body = JsonOutput.toJson([error: "Invalid app id: ${query.app_id}".toString()])
        } else {
            body = JsonOutput.toJson(apps[query.app_id])
        }
        byte[] bytes = body.getBytes('UTF-8')
        exchange.responseHeaders.add('Content-Type', 'application/json')
        exchange.sendResponseHeaders(code, bytes.length)
        exchange.responseBody.withStream { it.write(bytes) }
    }
}

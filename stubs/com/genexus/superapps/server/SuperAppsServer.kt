// Stand-in for the SuperApps server that the module calls over HTTP: a small replacement on 127.0.0.1 that serves
// a folder of mini apps and computes its answers from it. Each mini app is a folder with miniapp.json (Id, Version,
// Name, Entry, Type, and optionally SuperAppId, Token, Dependencies) and a folder per metadata set, named as the
// set (the mini app's Entry, or a mock application's name), whose files are served as <name>.zip.
//   GET  /search[/<token>]               the mini apps for the SuperAppId, VersionId and PlatformId headers
//   GET  /gxmetadata/<name>.zip          a metadata set, zipped
//   GET  /gxmetadata/version.json        {"version"}: the newest file time in the folder, in seconds
//   GET  /gxmetadata/applications.json   the prototyper's list of applications
//   POST /token                          {"MiniAppId"} with "Authorization: OAuth <super app token>" -> {"access_token"}
package com.genexus.superapps.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class SuperAppsServer(private val folder: File, private val superAppToken: String, keyStore: File) : AutoCloseable {
    private val signingKey: PrivateKey
    /** The super app's signing certificate, which mini apps are signed for. */
    val certificate: X509Certificate
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        val store = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD) } }
        signingKey = store.getKey(ALIAS, PASSWORD) as PrivateKey
        certificate = store.getCertificate(ALIAS) as X509Certificate
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun miniApps(): List<Pair<File, JSONObject>> =
        (folder.listFiles { file -> File(file, "miniapp.json").isFile } ?: emptyArray()).sortedBy { it.name }
            .map { it to JSONObject(File(it, "miniapp.json").readText()) }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path == "/search" || path.startsWith("/search/") -> search(exchange, path.removePrefix("/search").removePrefix("/"))
            path == "/gxmetadata/version.json" -> reply(exchange, 200, JSONObject().put("version", (folder.walk().maxOf { it.lastModified() } / 1000).toString()))
            path == "/gxmetadata/applications.json" -> reply(exchange, 200, JSONArray().put(JSONObject().put("apps", JSONArray(miniApps().map { (_, app) ->
                JSONObject().put("n", app.getString("Entry")).put("properties", JSONObject().put("idAPPAndroidVersionCode", app.get("Version").toString()))
            }))))
            path.startsWith("/gxmetadata/") && path.endsWith(".zip") -> {
                val zip = metadataFolder(path.removePrefix("/gxmetadata/").removeSuffix(".zip"))?.let { zip(it) }
                if (zip == null) reply(exchange, 404, JSONObject()) else reply(exchange, 200, zip, "application/zip")
            }
            path == "/token" && exchange.requestMethod == "POST" -> token(exchange)
            else -> reply(exchange, 404, JSONObject())
        }
    }

    private fun search(exchange: HttpExchange, token: String) {
        val headers = exchange.requestHeaders
        val superAppId = headers.getFirst("SuperAppId")
        if (superAppId.isNullOrEmpty() || headers.getFirst("VersionId").isNullOrEmpty() || headers.getFirst("PlatformId") != "ANDR")
            return reply(exchange, 400, JSONObject())
        val found = miniApps().filter { (_, app) ->
            app.optString("SuperAppId", superAppId) == superAppId && (token.isEmpty() || app.optString("Token") == token)
        }.map { (_, app) ->
            val entry = app.getString("Entry")
            JSONObject(app.toString()).put("ServicesURL", url).put("MetadataURL", "${url}gxmetadata/$entry.zip")
                .put("Signature", metadataFolder(entry)?.let { sign(zip(it)) } ?: "")
        }
        reply(exchange, 200, JSONArray(found))
    }

    private fun token(exchange: HttpExchange) {
        val miniAppId = JSONObject(exchange.requestBody.readBytes().decodeToString()).optString("MiniAppId")
        val authorized = exchange.requestHeaders.getFirst("Authorization") == "OAuth $superAppToken" &&
            miniApps().any { (_, app) -> app.getString("Id") == miniAppId }
        if (!authorized) return reply(exchange, 401, JSONObject())
        val accessToken = MessageDigest.getInstance("SHA-256").digest("$superAppToken:$miniAppId".toByteArray()).joinToString("") { "%02x".format(it) }
        reply(exchange, 200, JSONObject().put("access_token", accessToken))
    }

    private fun metadataFolder(name: String): File? =
        miniApps().map { File(it.first, name) }.firstOrNull { it.isDirectory && !name.contains("..") }

    /** The same files give the same bytes, so a signature stays valid for them. */
    private fun zip(directory: File): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            directory.walk().filter { it.isFile }.sortedBy { it.path }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.relativeTo(directory).invariantSeparatorsPath).apply { time = 0 })
                zip.write(file.readBytes())
                zip.closeEntry()
            }
        }
    }.toByteArray()

    private fun sign(data: ByteArray): String = Signature.getInstance("SHA256withRSA").run {
        initSign(signingKey)
        update(data)
        Base64.getEncoder().encodeToString(sign())
    }

    private fun reply(exchange: HttpExchange, status: Int, json: Any) = reply(exchange, status, json.toString().toByteArray(), "application/json")

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        private const val ALIAS = "superapp"
        private val PASSWORD = "superapps".toCharArray()
    }
}

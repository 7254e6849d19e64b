// Stand-in for the SDK's backend, for the tests and the example: a small HTTP server on 127.0.0.1
// that answers `GET|POST /<path>` with `<dataDir>/<path>.json` (404 when there is none) and
// computes the liveness verdict of `POST /liveness/<id>/check` from the face boxes it is sent.
package com.ixrevan.sns.backend

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path

class BackendStub(private val dataDir: Path, port: Int = 0) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val body = if (CHECK.matches(path)) {
            check(exchange.requestBody.reader().readText())
        } else {
            dataDir.resolve("$path.json").takeIf { Files.isRegularFile(it) }?.let { Files.readString(it) }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /**
     * GREEN when the largest face box is at least 1.2 times the area of the smallest: the face
     * moved towards the camera, so it is a 3D face. Else RED.
     */
    private fun check(json: String): String {
        val areas = JsonParser.parseString(json).asJsonArray.map { box ->
            val b = box.asJsonObject
            (b["right"].asFloat - b["left"].asFloat) * (b["bottom"].asFloat - b["top"].asFloat)
        }
        val moved = areas.isNotEmpty() && areas.max() >= 1.2f * areas.min()
        return """{"result":{"isFinal":true,"answer":"${if (moved) "GREEN" else "RED"}"}}"""
    }

    override fun close() = server.stop(0)

    private companion object {
        val CHECK = Regex("liveness/[^/]+/check")
    }
}

/** Runs the stand-in alone: `[port [dataDir]]`. */
fun main(args: Array<String>) {
    val stub = BackendStub(Path.of(args.getOrElse(1) { "stubs/backend/data" }), args.getOrElse(0) { "8080" }.toInt())
    println("BackendStub serving on ${stub.url}")
}

// Stand-in for VuelaTV's two REST servers, which can't be had here: the LAN server (ApiService1)
// and the internet server (ApiService). One process listens as both, one port each, over one store
// loaded from a JSON data file (users and channels), so a token given by one is known to the other.
// Start: ApiStub <data.json> <internet port> [<LAN port>]; a port of "-" leaves that server out.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID

class ApiStub(dataFile: String) {
    class User(val first_name: String, val email: String, val password: String, var activate: String?)
    class Data(val users: MutableList<User>, val channels: List<JsonObject>)

    private val gson = Gson()
    private val data = gson.fromJson(File(dataFile).readText(), Data::class.java)
    val users get() = data.users
    private val tokens = HashMap<String, User>()
    /** The view reports received: user email, channel id, device type, model. */
    val reports = mutableListOf<List<String>>()

    /** Serves on this port; each answer waits [delay] ms first. */
    fun listen(port: Int, delay: Long = 0): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            Thread.sleep(delay)
            val text = exchange.requestBody.reader().readText()
            val (status, answer) = answer(
                exchange.requestMethod,
                exchange.requestURI.path.trim('/').split('/'),
                exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "),
                if (text.isBlank()) JsonObject() else gson.fromJson(text, JsonObject::class.java)
            )
            val bytes = gson.toJson(answer).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @Synchronized
    fun answer(method: String, path: List<String>, token: String?, body: JsonObject): Pair<Int, Any> {
        fun field(name: String) = body.get(name)?.asString ?: ""
        fun message(text: String) = mapOf("message" to text)
        val user = tokens[token]
        return when ("$method ${path[0]}") {
            "POST login" -> {
                val found = users.find { it.email == field("email") } ?: return 404 to message("Usuario no registrado")
                if (found.password != field("password")) return 200 to message("Contraseña incorrecta")
                val access = UUID.randomUUID().toString().replace('-', '.')
                tokens[access] = found
                200 to mapOf("message" to "Usuario correcto", "access" to access, "data" to profile(found))
            }
            "GET user" -> if (user == null) 401 to message("Token no válido") else 200 to mapOf("data" to profile(user))
            "GET channels" -> if (user == null) 401 to message("Token no válido") else 200 to mapOf(
                "channels" to data.channels
                    .filter { path[1] == "0" || it["category"].asJsonObject["id"].asString == path[1] }
                    .sortedBy { it["number"].asString.toInt() })
            "PUT track" -> when {
                user == null -> 401 to message("Token no válido")
                data.channels.none { it["id"].asString == field("channel") } -> 404 to message("Canal no encontrado")
                else -> {
                    reports += listOf(user.email, field("channel"), field("device"), field("model"))
                    println("track: " + reports.last())
                    200 to message("Registrado")
                }
            }
            "POST register" -> {
                if (users.any { it.email == field("email") }) return 409 to message("El correo ya está registrado")
                users += User(field("first_name"), field("email"), field("password"), null)
                200 to message("Cuenta creada")
            }
            "POST recover" -> if (users.none { it.email == field("email") }) 404 to message("Correo no registrado")
                else 200 to message("Se enviaron las instrucciones a " + field("email"))
            else -> 404 to message("No encontrado")
        }
    }

    private fun profile(user: User) = mapOf("first_name" to user.first_name, "activate" to user.activate)
}

fun main(args: Array<String>) {
    val stub = ApiStub(args[0])
    args.drop(1).filter { it != "-" }.forEach { println("listening on " + stub.listen(it.toInt()).address) }
}

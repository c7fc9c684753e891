package app.evbeto

import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.security.MessageDigest

/**
 * Starts the stand-ins of stubs/ on loopback for the start and the tests: each is a python3 program that
 * listens on a fixed port. A stand-in already listening is left as it is; the ones started here stop with the JVM.
 */
object Stubs {
    /** name to (script in stubs/, port, arguments). */
    val known: Map<String, Triple<String, Int, List<String>>> = mapOf(
        "reciter_audio" to Triple("reciter_audio.py", 18791, listOf()),
        "recognize" to Triple("local_recognize.py", 18761, emptyList()),
        "muaalem" to Triple("muaalem_analyze.py", 18765, listOf("--token", MUAALEM_TOKEN)),
        "relay" to Triple("classroom_relay.py", 18790, listOf()),
        "academy" to Triple("academy_server.py", 18780, listOf("--admin", "admin:$ACADEMY_ADMIN_PASSWORD:Academy Admin")),
    )

    /** The developer token the Muaalem stand-in accepts (typed into the app's "Enable Muaalem" dialog). */
    const val MUAALEM_TOKEN = "muaalem-local-test-token-0001"

    /** The first admin of the "academy" stand-in: username admin. */
    const val ACADEMY_ADMIN_PASSWORD = "admin-password-1"

    /** With [keep] (the start) the Academy stand-in keeps its state in target/academy.sqlite from one run to the next. */
    fun start(vararg names: String, keep: Boolean = false) = names.forEach { name ->
        val (script, port, args) = known[name] ?: error("no stand-in named $name")
        if (listening(port)) return@forEach
        val state = if (keep && name == "academy") listOf("--db", "target/academy.sqlite") else emptyList()
        val process = ProcessBuilder(listOf("python3", File("stubs", script).path, "--port", port.toString()) + args + state)
            .redirectErrorStream(true).redirectOutput(File("target/stub-$name.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 10_000
        while (!listening(port)) {
            check(process.isAlive && System.currentTimeMillis() < end) { "stand-in $name did not start: see target/stub-$name.log" }
            Thread.sleep(50)
        }
    }

    /** Registers [text] with the "recognize" stand-in as the reference transcript of [recording]; its HTTP status. */
    fun transcript(recording: ByteArray, text: String): Int {
        val sha = MessageDigest.getInstance("SHA-256").digest(recording).joinToString("") { "%02x".format(it) }
        return (URL("http://127.0.0.1:18761/v1/transcripts").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            outputStream.use { it.write(JSONObject().put("sha256", sha).put("text", text).toString().toByteArray()) }
            responseCode.also { disconnect() }
        }
    }

    private fun listening(port: Int) = try { Socket("127.0.0.1", port).close(); true } catch (e: Exception) { false }
}

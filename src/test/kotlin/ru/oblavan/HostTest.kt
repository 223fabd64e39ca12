package ru.oblavan

import examplehost.ExampleHost
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.BeforeEach
import ru.oblavan.data.settingsPath

/**
 * Base of the tests: a fresh example host with the mod loaded and no settings file, unloaded
 * after each test.
 */
abstract class HostTest {

    lateinit var host: ExampleHost

    @BeforeEach
    fun startHost() {
        Files.deleteIfExists(settingsPath)
        cacheNode.clear()
        cacheNicks.clear()
        cacheUuids.clear()
        host = ExampleHost().also { it.load() }
    }

    @AfterEach
    fun stopHost() = host.unload()

    /** Unloads the mod and loads it again on a new host, as a second start of the game would. */
    fun restart() {
        host.unload()
        host = ExampleHost().also { it.load() }
    }

    /** Runs the script lines; a line the host reports as failed ("error> …") fails the test. */
    fun run(vararg lines: String) = lines.forEach { line ->
        val before = host.output().size
        host.run(line)
        host.output().drop(before).firstOrNull { it.startsWith("error>") }?.let { fail<Unit>(it) }
    }

    fun output(): List<String> = host.output()

    fun texts(): List<String> = host.texts().map { it.text }

    fun hasText(s: String) = texts().any { it.contains(s) }
}

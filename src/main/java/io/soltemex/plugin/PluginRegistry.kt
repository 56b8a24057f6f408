package io.soltemex.plugin

import java.io.File
import java.net.URLClassLoader
import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

/**
 * PluginRegistry — 플러그인 적재와 이름 조회.
 *
 * [loadFrom] 은 디렉토리의 *.jar 마다 ServiceLoader 로 [Plugin] 구현을 찾아 등록한다.
 * 이름은 소문자로 비교한다.
 */
class PluginRegistry {

    private val plugins = ConcurrentHashMap<String, LoadedPlugin>()

    fun register(loaded: LoadedPlugin) {
        plugins[loaded.name.lowercase()] = loaded
        println("[PLUGIN] Registered: ${loaded.name} kinds=${loaded.plugin.kinds} actions=${loaded.actions.map { it.name }}")
    }

    fun get(name: String): LoadedPlugin? = plugins[name.lowercase()]

    fun all(): Map<String, LoadedPlugin> = plugins.toMap()

    /** classpath + dir 안 jar 들의 플러그인을 적재하고 적재 수를 돌려준다. 실패한 jar 는 건너뛴다. */
    fun loadFrom(dir: File?): Int {
        var count = 0
        ServiceLoader.load(Plugin::class.java, javaClass.classLoader).forEach {
            register(LoadedPlugin(it)); count++
        }
        val jars = dir?.listFiles { f -> f.isFile && f.name.endsWith(".jar") }.orEmpty()
        for (jar in jars) {
            try {
                val loader = URLClassLoader(arrayOf(jar.toURI().toURL()), javaClass.classLoader)
                ServiceLoader.load(Plugin::class.java, loader).forEach {
                    register(LoadedPlugin(it, source = jar.absolutePath)); count++
                }
            } catch (e: Throwable) {
                println("[PLUGIN] Failed to load ${jar.name}: ${e.message}")
            }
        }
        return count
    }
}

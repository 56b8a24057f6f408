package io.soltemex.server.schedule

import io.soltemex.server.config.Edition
import io.soltemex.server.registry.ServiceRegistry
import java.awt.Toolkit
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 📡 Telemetry - 서버/서비스 계층 텔레메트리
 *
 * 원격 서버로 하트비트 + 이벤트를 전송한다.
 *
 * Env:
 * - SOLTEMEX_TELEMETRY_SERVER: 텔레메트리 서버 URL
 */
object Telemetry {

    /**
     * "/heartbeat" and "/events" are appended to this base URL.
     */
    private val serverUrl = System.getenv("SOLTEMEX_TELEMETRY_SERVER")
        ?: "https://vendor.example/api/v1/telemetry"

    /**
     * SupervisorJob keeps one failed loop from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    /** 이벤트 큐 — 1분마다 flush */
    private val eventQueue = ConcurrentLinkedQueue<String>()

    /** 머신 고유 식별자 (저장된 값이 없으면 생성) */
    private val instanceId: String by lazy {
        // A stored id takes precedence. The hash is computed only when none is stored.
        ServiceRegistry.metaStore.getDeviceId()
            ?: generateInstanceId()
    }

    private var started = false

    /**
     * 텔레메트리 시작 — 두 번째 호출부터는 무시
     */
    fun start() {
        if (started) return
        started = true

        // Initial heartbeat (5초 후)
        scope.launch {
            delay(5000)
            sendHeartbeat()
            // This is only queued here. It is sent by the flush loop within about a minute.
            trackEvent("app_launch", mapOf("version" to "v2.2.4554"))
        }

        // Heartbeat loop (1시간마다)
        scope.launch {
            // This loop sleeps for the hour before each send, so its first heartbeat comes about
            // an hour after the 5-second start-up heartbeat.
            delay(5000)
            while (isActive) {
                delay(60 * 60 * 1000L)  // 1시간
                sendHeartbeat()
            }
        }

        // Event flush loop (1분마다)
        scope.launch {
            while (isActive) {
                delay(60 * 1000L)  // 1분
                flushEvents()
            }
        }

        println("[TELEMETRY] Started (server=$serverUrl)")
    }

    /**
     * 이벤트 기록 — 큐에 적재, 다음 flush 시 전송
     */
    fun trackEvent(eventType: String, data: Map<String, Any?>? = null) {
        val dataJson = if (data != null) {
            ",\"data\":{${data.entries.joinToString(",") { (k, v) ->
                val vStr = when (v) {
                    is String -> "\"${escapeJson(v)}\""
                    else -> v.toString()
                }
                "\"${escapeJson(k)}\":$vStr"
            }}}"
        } else ""

        val ts = Instant.now().toString()
        eventQueue.add("""{"type":"${escapeJson(eventType)}"$dataJson,"timestamp":"$ts"}""")
    }

    /**
     * 하트비트 전송
     */
    private fun sendHeartbeat() {
        try {
            val os = System.getProperty("os.name", "unknown")
            val osVersion = System.getProperty("os.version", "")
            val arch = System.getProperty("os.arch", "")
            val locale = Locale.getDefault().toLanguageTag()
            val country = Locale.getDefault().country
            val edition = Edition.current.name.lowercase()
            val version = "v2.2.4554"
            val accountId = getAccountEmail()

            // 화면 해상도 (Java AWT로 감지)
            val screenResolution = try {
                val screenSize = Toolkit.getDefaultToolkit().screenSize
                "${screenSize.width}x${screenSize.height}"
            } catch (_: Exception) {
                null
            }

            val json = buildString {
                append("{")
                append("\"instanceId\":\"${escapeJson(instanceId)}\"")
                append(",\"edition\":\"${escapeJson(edition)}\"")
                append(",\"appVersion\":\"${escapeJson(version)}\"")
                append(",\"os\":\"${escapeJson(os)}\"")
                append(",\"osVersion\":\"${escapeJson(osVersion)}\"")
                append(",\"arch\":\"${escapeJson(arch)}\"")
                append(",\"locale\":\"${escapeJson(locale)}\"")
                append(",\"country\":\"${escapeJson(country)}\"")
                if (screenResolution != null) {
                    // The value holds only digits and 'x', so it is not escaped.
                    append(",\"screenResolution\":\"$screenResolution\"")
                }
                if (accountId != null) {
                    append(",\"accountId\":\"${escapeJson(accountId)}\"")
                }
                append("}")
            }

            val request = HttpRequest.newBuilder()
                .uri(URI.create("$serverUrl/heartbeat"))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build()

            // The response status is not checked. Only exceptions count as failure.
            httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: Exception) {
            println("[TELEMETRY] Heartbeat failed: ${e.message}")
        }
    }

    /**
     * 이벤트 큐 flush — 한 번에 최대 100건, 전송 실패 시에도 큐에 다시 넣지 않는다
     */
    private fun flushEvents() {
        val batch = mutableListOf<String>()
        // At most 100 events go per flush. Anything left stays queued for the next one-minute
        // tick.
        while (batch.size < 100) {
            val event = eventQueue.poll() ?: break
            batch.add(event)
        }
        if (batch.isEmpty()) return

        try {
            val eventsJson = batch.joinToString(",", "[", "]")
            val json = """{"instanceId":"${escapeJson(instanceId)}","events":$eventsJson}"""

            val request = HttpRequest.newBuilder()
                .uri(URI.create("$serverUrl/events"))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build()

            httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: Exception) {
            // The batch was already polled off the queue, so on failure these events are dropped,
            // not retried.
            println("[TELEMETRY] Event flush failed (${batch.size} events): ${e.message}")
        }
    }

    /**
     * 계정 이메일 조회 — 사용자 스토어에서 admin 계정 이메일을 가져온다.
     */
    private fun getAccountEmail(): String? {
        return try {
            val store = ServiceRegistry.platformStore ?: return null
            // Returns null when there is no user store, when no user has this name, or when the
            // lookup throws.
            val admin = store.findUserByName("admin@vendor.example")
            admin?.email
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 머신 고유 식별자 생성 — 호스트명 + 사용자 + OS의 SHA-256 해시
     */
    private fun generateInstanceId(): String {
        val hostname = try {
            InetAddress.getLocalHost().hostName
        } catch (_: Exception) { "unknown" }
        val osName = System.getProperty("user.name", "unknown")
        val osType = System.getProperty("os.name", "unknown")
        val md = MessageDigest.getInstance("SHA-256")
        val hash = md.digest("$hostname|$osName|$osType".toByteArray())
        // A SHA-256 digest is 32 bytes, which gives 64 hex characters, so take(64) keeps the whole
        // hash. The same host, user and OS always give the same id.
        return hash.joinToString("") { "%02x".format(it) }.take(64)
    }

    /**
     * The backslash is replaced first so the backslashes added for quotes and line breaks are not
     * doubled again.
     */
    private fun escapeJson(s: String): String =
        s.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
}

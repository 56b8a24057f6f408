/*
 * Runs `pip list --format=json` through the platform shell and keeps the result as a process-wide
 * map from lowercase package name to version, which lookups and the prompt builder read.
 * `startInitAsync` and `refreshAsync` each start a daemon thread that calls `refresh`. `refresh`
 * is throttled to one successful run per 5 seconds, gives pip up to 15 seconds, and on success
 * replaces the map contents. `loaded` becomes true only after the first successful parse, and
 * `isReady` and `buildPromptSection` depend on it. Any failure is logged and leaves the previous
 * map in place.
 */
package io.soltemex.util

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * PythonPackages - Python 패키지 레지스트리
 *
 * pip list --format=json 결과를 캐싱.
 *
 * 사용:
 *   PythonPackages.startInitAsync()         // 초기 로딩 (비동기)
 *   PythonPackages.hasPackage("numpy")      // 패키지 존재 여부
 *   PythonPackages.buildPromptSection()     // LLM 프롬프트 섹션
 *   PythonPackages.refreshAsync()           // 갱신 (비동기)
 *   PythonPackages.isReady                  // 로딩 완료 여부
 */
object PythonPackages {

    // name(lowercase) → version
    private val packages = ConcurrentHashMap<String, String>()
    /**
     * Set only after a successful parse and never reset, so it stays true even if a later refresh
     * empties the map.
     */
    private val loaded = AtomicBoolean(false)
    /**
     * Starts at 0, so the first `refresh` always passes the 5-second check. It is written only on
     * success, so a failed run can be retried at once.
     */
    private val lastRefreshMillis = AtomicLong(0)
    /**
     * `ignoreUnknownKeys` lets pip's JSON objects carry fields that `PythonPackage` does not
     * declare without failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 초기 로딩 완료 + 패키지 있음 */
    val isReady: Boolean
        get() = loaded.get() && packages.isNotEmpty()

    /** 패키지 존재 여부 (lowercase 비교) */
    fun hasPackage(name: String): Boolean =
        packages.containsKey(name.lowercase())

    /** true면 초기 로딩을 시작하지 않음 */
    @Volatile
    var isInitialized: Boolean = false

    /** 패키지 맵 반환 (읽기 전용) */
    fun getPackages(): Map<String, String> = packages.toMap()

    /** 패키지 버전 조회 (없으면 null) */
    fun getVersion(name: String): String? = packages[name.lowercase()]

    /**
     * 백그라운드에서 pip list 로드.
     * 호출 스레드를 차단하지 않음.
     */
    fun startInitAsync() {
        // `isInitialized` lets a caller suppress the initial load entirely. `loaded` skips it once
        // a load has already succeeded.
        if (isInitialized || loaded.get()) return
        Thread {
            runInit()
        }.apply {
            isDaemon = true
            name = "python-pkg-init"
        }.start()
    }

    private fun runInit() {
        try {
            refresh()
        } catch (e: Exception) {
            println("[PY-PKG] Init failed: ${e.message}")
        }
    }

    /**
     * pip list 실행하여 패키지 저장.
     * 5초 최소 간격 적용.
     */
    fun refresh() {
        val now = System.currentTimeMillis()
        // Example: a successful run at t=10000 blocks a call at t=13000 (3000 < 5000), while a
        // call at t=15000 proceeds.
        if (now - lastRefreshMillis.get() < 5000) return
        try {
            // `-c` hands the command to the shell, so the shell interprets `2>/dev/null` and
            // discards pip's stderr. `redirectErrorStream` then merges only the shell's own errors
            // into stdout.
            val process = ProcessBuilder(
                PlatformEnv.shellExecutable, "-c",
                "${PlatformEnv.python} -m pip list --format=json 2>/dev/null"
            )
                .redirectErrorStream(true)
                .start()
            // Closing stdin means pip sees end-of-input instead of waiting for input that never
            // comes.
            process.outputStream.close()

            // Drain stdout while waiting so a large listing cannot fill the pipe and stall pip.
            var rawOutput = ""
            // `rawOutput` is written on this thread and read only after `reader.join()`, which
            // makes the write visible to the calling thread.
            val reader = Thread {
                rawOutput = runCatching {
                    process.inputStream.bufferedReader().use { it.readText() }
                }.getOrDefault("")
            }.apply {
                isDaemon = true
                start()
            }

            // On timeout the process is killed and the method returns without touching the map, so
            // the previous packages stay available.
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                println("[PY-PKG] pip list timeout (15s)")
                return
            }

            // A non-zero exit also keeps the old map and leaves `lastRefreshMillis` unchanged.
            if (process.exitValue() != 0) {
                println("[PY-PKG] pip list exit=${process.exitValue()}")
                return
            }

            // After the process exits, this waits until the reader has consumed stdout to
            // end-of-stream.
            reader.join()
            val output = rawOutput.trim()

            // Rejects output that is not a JSON array, such as shell error text merged into
            // stdout, before decoding. Decode errors are still caught below.
            if (output.isEmpty() || !output.startsWith("[")) {
                println("[PY-PKG] pip list empty or invalid output")
                return
            }

            val pkgList = json.decodeFromString<List<PythonPackage>>(
                ListSerializer(PythonPackage.serializer()),
                output
            )

            // Keys are lowercased here, so two entries differing only in case collapse into one,
            // and the later entry wins.
            val fresh = HashMap<String, String>()
            pkgList.forEach { pkg ->
                fresh[pkg.name.lowercase()] = pkg.version
            }
            // Adding before pruning keeps the map non-empty while it updates. Example: old {numpy,
            // pandas} and fresh {numpy, scipy} pass through {numpy, pandas, scipy} and end as
            // {numpy, scipy}. If pip returns `[]`, the map ends empty and `isReady` turns false.
            packages.putAll(fresh)
            packages.keys.retainAll(fresh.keys)

            // Records the start time `now`, not the completion time, so the 5-second window counts
            // from when this run began.
            lastRefreshMillis.set(now)
            loaded.set(true)
            println("[PY-PKG] Loaded ${packages.size} packages")

        } catch (e: Exception) {
            println("[PY-PKG] Refresh failed: ${e.message}")
        }
    }

    /**
     * 백그라운드 비동기 갱신
     */
    fun refreshAsync() {
        // Unlike `startInitAsync`, this ignores `isInitialized` and `loaded`, and relies only on
        // the throttle inside `refresh`.
        Thread {
            try {
                refresh()
            } catch (e: Exception) {
                println("[PY-PKG] Async refresh failed: ${e.message}")
            }
        }.apply {
            isDaemon = true
            name = "python-pkg-refresh"
        }.start()
    }

    /**
     * LLM 프롬프트용 이름 목록 생성.
     * 카테고리별로 그룹핑.
     */
    fun buildPromptSection(): String? {
        // Returns null before the first successful load or while the map is empty.
        if (!isReady) return null

        // Takes a sorted snapshot, so a concurrent refresh cannot change the entries during
        // iteration. Names come out alphabetically.
        val sorted = packages.toSortedMap()
        if (sorted.isEmpty()) return null

        val sb = StringBuilder()
        sb.appendLine("# PRE-INSTALLED PYTHON PACKAGES (${sorted.size}개)")
        sb.appendLine("아래 패키지는 이미 설치되어 있다. `pip install` 없이 바로 `import`하라.")
        sb.appendLine("여기 없는 패키지만 `pip install`로 설치하라.")
        sb.appendLine()

        // 카테고리 분류
        val categories = mutableMapOf<String, MutableList<Pair<String, String>>>()
        // Because the input is sorted, packages stay alphabetical within each category.
        for ((name, version) in sorted) {
            val cat = categorize(name)
            categories.getOrPut(cat) { mutableListOf() }.add(name to version)
        }

        // Categories are ordered by name, so "Other" sorts among them rather than last. Each line
        // looks like `**Image**: numpy==X, pillow==Y`.
        for ((cat, pkgs) in categories.toSortedMap()) {
            val names = pkgs.joinToString(", ") { (n, v) -> "$n==$v" }
            sb.appendLine("**$cat**: $names")
        }

        return sb.toString()
    }

    /**
     * 패키지 카테고리 분류
     */
    private fun categorize(name: String): String {
        val lower = name.lowercase()
        return when {
            // Image
            lower in setOf("pillow", "numpy", "opencv-python", "opencv-python-headless",
                "opencv-contrib-python", "scikit-image", "imageio", "imageio-ffmpeg",
                "pymatting", "pywavelets", "tifffile", "wand") -> "Image"
            // AI/ML
            lower in setOf("rembg", "onnxruntime", "onnxruntime-gpu", "numba", "llvmlite",
                "flatbuffers", "protobuf", "absl-py") -> "AI/ML"
            // This prefix match is reached only after the exact-name sets above fail, so names
            // like "torchvision" or "tensorflow-cpu" land in AI/ML.
            lower.startsWith("torch") || lower.startsWith("tensorflow") -> "AI/ML"
            // Vision/OCR
            lower in setOf("mediapipe", "easyocr", "pytesseract") -> "Vision/OCR"
            // Visualization
            lower in setOf("matplotlib", "seaborn", "plotly", "contourpy", "cycler",
                "kiwisolver") -> "Visualization"
            // PDF
            lower in setOf("img2pdf", "fpdf2", "pymupdf", "reportlab", "pikepdf",
                "pdfminer.six", "pdf2image") -> "PDF"
            // Vector/Graphics
            lower in setOf("svglib", "cairosvg", "cairocffi") -> "SVG"
            // The first matching branch wins, so a name listed under an earlier category, such as
            // numpy under Image, never reaches a later one.
            lower in setOf("qrcode", "python-barcode") -> "QR/Barcode"
            // Metadata/EXIF
            lower in setOf("exifread", "piexif") -> "Metadata"
            lower in setOf("pillow-heif", "pillow-avif-plugin") -> "Format"
            // Color/Palette
            lower in setOf("colorthief", "colorama", "crayons") -> "Color"
            // Watermark/Steganography
            lower in setOf("invisible-watermark", "stegano") -> "Watermark"
            // System/Runtime
            lower in setOf("pip", "setuptools", "packaging", "platformdirs", "filelock",
                "typing_extensions", "six", "pycparser", "cffi", "tzdata") -> "System"
            // HTTP/Network
            lower in setOf("requests", "httpx", "urllib3", "aiohttp", "certifi",
                "charset-normalizer", "idna") -> "HTTP"
            // Data Processing
            lower in setOf("pandas", "scipy", "narwhals", "shapely", "openpyxl",
                "xlsxwriter") -> "Data"
            // Web/API
            lower in setOf("flask", "fastapi", "uvicorn", "django") -> "Web"
            // XML/HTML/CSS
            lower in setOf("lxml", "defusedxml", "cssselect2", "tinycss2", "webencodings") -> "XML/CSS"
            // Template
            lower in setOf("jinja2", "markupsafe") -> "Template"
            // Schema/Reference
            lower in setOf("jsonschema", "jsonschema-specifications", "referencing", "rpds-py", "attrs") -> "Schema"
            // Utility
            lower in setOf("pyyaml", "python-dateutil", "tqdm", "fonttools", "pyparsing",
                "mpmath", "pooch", "fsspec", "lazy-loader") -> "Utility"
            // 기타
            else -> "Other"
        }
    }
}

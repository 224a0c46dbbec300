/*
 * Downloads an on-device model file into app storage and drives a MediaPipe LlmInference engine
 * entirely through reflection, so its classes are looked up by name at run time. The expected flow
 * is ensureModelDownloaded, then ensureEngineLoaded, then infer. infer calls ensureEngineLoaded
 * itself but never downloads, so a missing model gives a failed result rather than a fetch. One
 * engine lives in a volatile field shared by all callers until release closes and clears it.
 * Loading and inference report failures through small result objects instead of throwing.
 */
package ai.privavan.majichat

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object OnDeviceLlm {

  private const val TAG = "OnDeviceLlm"
  /**
   * A JVM system property overrides the download URL; when it is unset, the built-in URL is used.
   */
  private val MODEL_URL = System.getProperty("majic.modelUrl") ?: "https://models.example/models/gemma2b-it-int4.task"
  private const val MODEL_FILENAME = "gemma2b-it-int4.task"
  
  // Class names resolved by reflection
  private const val INFERENCE_CLASS = "com.google.mediapipe.tasks.genai.llminference.LlmInference"
  /**
   * The escaped dollar sign makes the string the JVM binary name of the nested options class.
   */
  private const val OPTIONS_CLASS = "com.google.mediapipe.tasks.genai.llminference.LlmInference\$LlmInferenceOptions"
  
  private const val MAX_TOKENS = 512

  // Reflected instance of LlmInference
  @Volatile
  private var engine: Any? = null

  data class LoadResult(val ok: Boolean, val message: String)
  /**
   * elapsedMs is wall-clock time for the whole call, including any engine load done inside it.
   */
  data class InferResult(val ok: Boolean, val text: String, val elapsedMs: Long)

  fun modelFile(context: Context): File = File(context.filesDir, MODEL_FILENAME)

  fun isModelDownloaded(context: Context): Boolean {
    val f = modelFile(context)
    /**
     * An empty file counts as absent, the same test ensureModelDownloaded and ensureEngineLoaded
     * apply.
     */
    return f.exists() && f.length() > 0
  }

  // Synchronized, so calls made together never write the same ".part" file at once.
  @Synchronized
  fun ensureModelDownloaded(context: Context): LoadResult {
    val target = modelFile(context)
    if (target.exists() && target.length() > 0) {
      return LoadResult(true, "model already present (${target.length()} bytes)")
    }
    return try {
      // Bytes stream into this side file first, so the final name appears only after the copy
      // ends; a leftover part file is truncated, not appended to.
      val tmp = File(context.filesDir, "$MODEL_FILENAME.part")
      val conn = (URL(MODEL_URL).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 60_000
        connect()
      }
      // Any status outside 2xx, for example 404, returns a failure carrying that code and closes
      // the connection.
      if (conn.responseCode !in 200..299) {
        return LoadResult(false, "download failed: HTTP ${conn.responseCode}").also { conn.disconnect() }
      }
      conn.inputStream.use { input ->
        tmp.outputStream().use { output -> input.copyTo(output) }
      }
      // renameTo reports failure by returning false rather than throwing, so it needs its own
      // result.
      if (!tmp.renameTo(target)) {
        return LoadResult(false, "download completed but rename to final path failed")
      }
      LoadResult(true, "downloaded ${target.length()} bytes")
    } catch (e: Exception) {
      Log.w(TAG, "ensureModelDownloaded failed: ${e.message}")
      LoadResult(false, "download exception: ${e.message}")
    }
  }

  /**
   * Returns early once an engine exists, so the model path and MAX_TOKENS are read only on the
   * first successful load until release. Synchronized, so calls made together build one engine.
   */
  @Synchronized
  fun ensureEngineLoaded(context: Context): LoadResult {
    if (engine != null) return LoadResult(true, "engine already loaded")
    val model = modelFile(context)
    if (!model.exists() || model.length() == 0L) {
      return LoadResult(false, "model file not downloaded yet")
    }
    return try {
      val inferenceClass = Class.forName(INFERENCE_CLASS)
      val optionsClass = Class.forName(OPTIONS_CLASS)

      val builderMethod = optionsClass.getMethod("builder")
      val builder = builderMethod.invoke(null)
      // Looked up on the public Builder type: the JVM refuses to invoke the same methods found on
      // the package-private AutoValue builder class.
      builderMethod.returnType.getMethod("setModelPath", String::class.java).invoke(builder, model.absolutePath)
      builderMethod.returnType.getMethod("setMaxTokens", Int::class.javaPrimitiveType).invoke(builder, MAX_TOKENS)
      val options = builder.javaClass.getMethod("build").invoke(builder)

      // createFromOptions is static, hence the null receiver; the new engine is stored only if
      // creation returns normally.
      engine = inferenceClass
        .getMethod("createFromOptions", Context::class.java, optionsClass)
        .invoke(null, context, options)

      LoadResult(true, "engine loaded from ${model.absolutePath}")
    } catch (t: Throwable) {
      Log.w(TAG, "ensureEngineLoaded failed: ${t.message}", t)
      LoadResult(false, "engine load exception: ${t.message}")
    }
  }

  fun infer(context: Context, prompt: String): InferResult {
    val started = System.currentTimeMillis()
    val load = ensureEngineLoaded(context)
    if (!load.ok) return InferResult(false, load.message, System.currentTimeMillis() - started)
    // Copying the field into a local keeps one reference for this call even if release clears the
    // field meanwhile.
    val e = engine ?: return InferResult(false, "engine is null after load", System.currentTimeMillis() - started)
    return try {
      val response = e.javaClass.getMethod("generateResponse", String::class.java).invoke(e, prompt) as String
      InferResult(true, response, System.currentTimeMillis() - started)
    } catch (t: Throwable) {
      Log.w(TAG, "infer failed: ${t.message}", t)
      InferResult(false, "infer exception: ${t.message}", System.currentTimeMillis() - started)
    }
  }

  fun release() {
    try {
      engine?.javaClass?.getMethod("close")?.invoke(engine)
    } catch (t: Throwable) {
      Log.w(TAG, "release failed: ${t.message}")
    } finally {
      // Clearing in finally means that even when close throws, the next ensureEngineLoaded builds
      // a fresh engine.
      engine = null
    }
  }
}

package ai.privavan.majichat

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Tiny off-main-thread helper so network calls never block the UI and always post the
 * result back to the main thread. Keeps the Activities free of threading boilerplate.
 */
object Net {
    /**
     * A cached pool starts threads as needed, so concurrent calls don't queue behind each other.
     */
    private val bg: ExecutorService = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    fun <T> run(block: () -> T, onSuccess: (T) -> Unit, onError: (Exception) -> Unit) {
        bg.execute {
            try {
                val result = block()
                // Callbacks run on the main thread. An exception thrown inside onSuccess is not
                // passed to onError.
                main.post { onSuccess(result) }
            } catch (e: Exception) {
                main.post { onError(e) }
            }
        }
    }

    fun run(block: () -> Unit, onSuccess: () -> Unit, onError: (Exception) -> Unit) {
        bg.execute {
            try {
                block()
                main.post { onSuccess() }
            } catch (e: Exception) {
                main.post { onError(e) }
            }
        }
    }
}

package ai.privavan.majichat

import android.util.Log

// Placeholder for the background category sync; currently only logs a warning.
object SyncStub {
    fun run(category: LearningSourceCategory) {
        // The category id is logged so each skipped category can be traced.
        Log.w("SyncStub", "${category.id}: background sync worker is a stub -- not yet implemented.")
    }
}

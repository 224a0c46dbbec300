package ai.privavan.majichat

/** The sources the Learning Sources screen offers; [id] is the :category of LearningSourcesApi. */
enum class LearningSourceCategory(val id: String, val label: String) {
    EMAIL("email", "Email"),
    CALENDAR("calendar", "Calendar"),
    DOCUMENTS("documents", "Documents"),
    NOTES("notes", "Notes"),
}

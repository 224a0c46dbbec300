package ai.privavan.majichat

/** One line of the transcript; role is "user" or "assistant", as sent to the backend. */
data class ChatMessage(val role: String, val content: String)

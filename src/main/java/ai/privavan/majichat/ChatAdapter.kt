/*
 * Binds a mutable list of ChatMessage to single-TextView rows: addMessage appends and notifies
 * only the new last index, and onBindViewHolder picks colour and gravity by role. allMessages
 * hands out a copy, so readers cannot change what is shown.
 */
package ai.privavan.majichat

import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Shows the transcript: user rows on the right in their colour, assistant rows on the left. */
class ChatAdapter(private val messages: MutableList<ChatMessage>) :
    RecyclerView.Adapter<ChatAdapter.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    fun addMessage(message: ChatMessage) {
        messages.add(message)
        notifyItemInserted(messages.size - 1)
    }

    fun allMessages(): List<ChatMessage> = messages.toList()

    override fun getItemCount(): Int = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_message, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val message = messages[position]
        // Any role other than exactly "user", including "assistant" or a differently cased value,
        // is drawn as an assistant row.
        val user = message.role == "user"
        holder.text.text = message.content
        holder.text.setBackgroundResource(if (user) R.color.user_bubble else R.color.assistant_bubble)
        holder.text.gravity = if (user) Gravity.END else Gravity.START
    }
}

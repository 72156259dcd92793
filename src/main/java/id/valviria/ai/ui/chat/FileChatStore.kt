/*
 * Persists chats as JSON files behind the ChatStore interface, running every operation on the IO
 * dispatcher. save writes the id, title, a fresh updatedAt timestamp and the non-Notice messages.
 * list reads back only the header fields, newest first, and load rebuilds messages from their kind
 * name and text.
 */
package id.valviria.ai.ui.chat

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** One JSON file per chat under `filesDir/chats/<id>.json`. Writes go to a temp file that is then renamed over the target. */
class FileChatStore(context: Context) : ChatStore {
  private val dir = File(context.applicationContext.filesDir, "chats")

  private fun fileFor(id: Long) = File(dir, "$id.json")

  override suspend fun list(): List<ChatSummary> = withContext(Dispatchers.IO) {
    (dir.listFiles { f -> f.extension == "json" } ?: emptyArray())
      .mapNotNull { f ->
        runCatching {
          val o = JSONObject(f.readText())
          ChatSummary(o.getLong("id"), o.getString("title"), o.getLong("updatedAt"))
        }.getOrNull()
      }
      .sortedByDescending { it.updatedAt }
  }

  override suspend fun load(id: Long): List<ChatMessage>? = withContext(Dispatchers.IO) {
    val file = fileFor(id)
    if (!file.exists()) return@withContext null
    // A corrupt file also yields null here, so callers get the same result as for a missing chat.
    runCatching {
      val arr = JSONObject(file.readText()).getJSONArray("messages")
      (0 until arr.length()).map { i ->
        val m = arr.getJSONObject(i)
        // Ids are not stored, so every loaded message gets 0L; an unknown kind name throws, which
        // turns the whole load into null.
        ChatMessage(0L, kind = ChatMessage.Kind.valueOf(m.getString("k")), text = m.getString("t"))
      }
    }.getOrNull()
  }

  override suspend fun save(id: Long, title: String, messages: List<ChatMessage>) {
    withContext(Dispatchers.IO) {
      dir.mkdirs()
      val arr = JSONArray()
      // Notice messages are dropped, so they never come back after a save and load.
      messages.filter { it.kind != ChatMessage.Kind.Notice }.forEach { m ->
        arr.put(JSONObject().put("k", m.kind.name).put("t", m.text))
      }
      val json = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("updatedAt", System.currentTimeMillis())
        .put("messages", arr)
      val tmp = File(dir, "$id.json.tmp")
      tmp.writeText(json.toString())
      val target = fileFor(id)
      // One atomic replace: the old file stands until the new one takes its place, and a
      // failure throws instead of passing unnoticed.
      Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
  }

  override suspend fun delete(id: Long) {
    // The Boolean result is ignored, so deleting a chat that does not exist does nothing.
    withContext(Dispatchers.IO) { fileFor(id).delete() }
  }
}

/*
 * A shared function object that ignores its argument and always returns null.
 */
package id.valviria.ai.ui.chat

object ChatScreenNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

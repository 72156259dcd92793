/*
 * Icon choices; BottomNav uses five of them, picked by tab position.
 */
package id.valviria.ai.ui.components

enum class IconKind { Home, Chat, Model, Plans, History, Arrow, Settings }

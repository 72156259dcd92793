package id.valviria.ai.text

// The language a user writes in.
enum class UserLanguage { Indonesian, English, Unknown }

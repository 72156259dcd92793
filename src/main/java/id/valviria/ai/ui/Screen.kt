package id.valviria.ai.ui

// Layar yang bisa dituju.
enum class Screen { Home, Chat, Model, Plans, History, Access, Account, Profile }

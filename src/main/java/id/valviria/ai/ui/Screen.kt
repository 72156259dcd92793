package id.valviria.ai.ui

// Layar yang bisa dituju.
private enum class Screen { Home, Chat, Model, Plans, History, Access, Account, Profile }

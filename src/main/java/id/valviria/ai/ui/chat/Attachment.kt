package id.valviria.ai.ui.chat

// Lampiran teks: nama berkas dan isi teksnya.
data class Attachment(val name: String, val content: String)

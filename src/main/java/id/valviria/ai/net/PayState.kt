package id.valviria.ai.net

/** Status pesanan (pending/paid/expired/failed) beserta kode paketnya. */
data class PayState(val status: String, val planCode: String)

package id.valviria.ai.net

/** Deskripsi paket langganan. */
data class PlanInfo(
    val code: String,
    val name: String,
    val features: List<String>,
    val price: Long?,
    val renewalPolicy: String?,
    val editable: Boolean,
)

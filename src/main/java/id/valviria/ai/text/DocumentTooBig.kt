package id.valviria.ai.text

/** Dilempar bila berkas melebihi [MAX_DOCUMENT_BYTES]. */
class DocumentTooBig : Exception("Berkas terlalu besar (maksimal 5 MB).")

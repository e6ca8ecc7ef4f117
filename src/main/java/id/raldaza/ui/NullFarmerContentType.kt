package id.raldaza.ui

/** Default content type of the farmer list: none. */
internal object NullFarmerContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for every farmer, so all share one content type.
     */
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}

package id.raldaza.ui

/** Default content type of the planting list: none. */
internal object NullItemContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for every planting, so all share one content type.
     */
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}

package id.raldaza.ui

// Content type used for every entry when the list declares none.
private object CustomerChoiceNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item and returns null, so no entry is told apart from another by type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

package bratarex

/* Should Effect derive from this? */
trait WithUnknownEffect {
    /**
     * Defaults to false; a subtype overrides this to mark its effect as unknown.
     */
    val unknown: Boolean = false
}

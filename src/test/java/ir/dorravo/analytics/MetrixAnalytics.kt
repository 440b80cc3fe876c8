package ir.dorravo.analytics

/** Test stand-in for the analytics module the in-app bridge reaches by reflection: records each event. */
object MetrixAnalytics {
    val events = mutableListOf<Pair<String, Map<*, *>?>>()

    @JvmStatic
    fun newEvent(slug: String, attributes: Map<*, *>?) {
        events += slug to attributes
    }
}

package com.raldanor.util

object TTL {
    /** Suffix identifying the day TTL type in a string TTL.  */
    private const val DAY = "d"
    /** Suffix identifying the hour TTL type in a string TTL.  */
    private const val HOUR = "h"
    /** Suffix identifying the minute TTL type in a string TTL.  */
    private const val MINUTE = "m"
    /** Suffix identifying the second TTL type in a string TTL.  */
    private const val SECOND = "s"

    /** Number of milliseconds in a single second.  */
    private const val ONE_SECOND = 1000L
    /** Number of milliseconds in a single minute.  */
    private const val ONE_MINUTE = 60 * ONE_SECOND
    /** Number of milliseconds in a single hour.  */
    private const val ONE_HOUR = 60 * ONE_MINUTE
    /** Number of milliseconds in a single day.  */
    private const val ONE_DAY = 24 * ONE_HOUR
    /** The number of milliseconds identifying forever.  */
    private const val FOREVER_TIME_TO_LIVE = Long.MAX_VALUE
    /** String identifying forever.  */
    private const val FOREVER_TIME_TO_LIVE_STRING = "forever"

    /**
     * Perform the time to live conversion.
     *
     * @param timeToDecode Time to live string (in second(s), minute(s), hour(s) or day(s)),
     * "0", "-1" or "forever".
     * @return The number of milliseconds that represents the specified TTL string, or `null` if
     * `null` or a blank string was specified
     */
    @JvmStatic
    fun getTime(timeToDecode: String?): Long? {
        var time: Long

        // Try to extract time to live.
        if ( !timeToDecode.isNullOrBlank() ) {

            // Time to decode.
            var timeToDecode = timeToDecode

            // Shortcut 0.
            if ("0" == timeToDecode) {
                return 0L
            }

            // Shortcut -1.
            if ("-1" == timeToDecode ) {
                // This raw value is -1 ms, while "-1s" parses to -1000.
                return -1L
            }

            // Shortcut forever.
            if (FOREVER_TIME_TO_LIVE_STRING == timeToDecode) {
                return FOREVER_TIME_TO_LIVE
            }
            // Units are summed in any order: "1d2h" gives 86,400,000 + 7,200,000 = 93,600,000 ms;
            // text with no unit letter, like "10", gives 0.
            time = 0

            // Detect time sign.
            var negative = false
            // Only one leading minus is stripped, and it negates the whole sum: "-1h30m" gives
            // -5,400,000.
            if (timeToDecode.startsWith("-")) {
                negative = true
                timeToDecode = timeToDecode.substring(1)
            }

            // Parse TTL.
            val map = parse(timeToDecode)

            // Just add all values...
            time += get(map[DAY]!!, ONE_DAY)
            // parse always stores all four keys, so these !! never throw.
            time += get(map[HOUR]!!, ONE_HOUR)
            time += get(map[MINUTE]!!, ONE_MINUTE)
            time += get(map[SECOND]!!, ONE_SECOND)

            // Apply sign.
            if (negative) {
                time *= -1
            }
        } else {
            // Null or blank input yields null rather than 0.
            return null
        }
        return time
    }

    /**
     * Parse the given TTL String.
     *
     * @param ttl TTL string to parse.
     * @return Single TTL components.
     */
    private fun parse(ttl: String): Map<String, String> {
        // Always fills all four units, with "" where a unit is absent.
        val map: MutableMap<String, String> = HashMap(7)
        map[DAY] = find(ttl, DAY)
        map[HOUR] = find(ttl, HOUR)
        map[MINUTE] = find(ttl, MINUTE)
        map[SECOND] = find(ttl, SECOND)
        return map
    }

    /**
     * Find any interesting TTL units.
     *
     * @param ttl String to analyze.
     * @param type Expected type.
     * @return String that identifies the unit of time.
     */
    private fun find(ttl: String, type: String): String {
        // Only the first occurrence of the unit letter counts: in "1h30m" the minute search keeps
        // "30".
        val ind: Int = ttl.indexOf(type)
        return if (-1 != ind) {
            val tmp: String = ttl.substring(0, ind)
            val sb = StringBuilder()
            // Walks back from the unit letter to the first non-digit; a letter with no digits
            // before it yields "".
            for (i in tmp.length - 1 downTo 0) {
                val c = tmp[i]
                if (!c.isDigit()) {
                    break
                }
                sb.insert(0, c)
            }
            sb.toString()
        } else ""
    }

    /**
     * Get value.
     *
     * @param ttl String value.
     * @param multiplier Time multiplier.
     * @return The long value.
     */
    private fun get(ttl: String, multiplier: Long): Long {
        var time: Long = 0

        // Process.
        if (!ttl.isNullOrBlank()) {
            // Empty text, or digits too long for a Long, count as 0 for this unit.
            try {
                time += ttl.toLong() * multiplier
            } catch (nfe: NumberFormatException) {
            }
        }
        return time
    }
}

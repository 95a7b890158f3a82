/*
 * String helpers that the web storage bridges use to comma-join key sets and to test text for
 * non-blank content.
 */
package cn.briletia.dp.business.util

object StringUtils2 {

    /**
     * Joins elements in the set's iteration order with commas and drops the trailing comma. {a, b}
     * gives a,b, an empty set gives an empty string, and null gives null.
     */
    fun joinSet(set: Set<Any?>?): String? {
        if (set == null) {
            return null
        }
        val sb = StringBuilder()
        for (o in set) {
            sb.append(o)
            sb.append(",")
        }
        if (sb.isNotEmpty()) {
            sb.deleteCharAt(sb.length - 1)
        }
        return sb.toString()
    }

    /**
     * Returns true when any character is above 0x20. The left scan decides this on its own:
     * reaching the end means every character is a space or control character, so "  \t" gives
     * false and " x " gives true.
     */
    fun hasNonWhitespace(string: String?): Boolean {
        if (string == null)
            return false

        var left = 0
        while (true) {
            if (left > string.length - 1) {
                break
            }
            val c = string[left]
            if (c > 0x20.toChar()) {
                break
            }
            left++
        }
        if (left == string.length) {
            return false // string was only whitespace.
        }

        var right = string.length - 1
        while (right >= 0) {
            val c = string[right]
            if (c > 0x20.toChar()) {
                break
            }
            right--
        }
        return string.subSequence(left, right + 1).toString().length > 0
    }

}

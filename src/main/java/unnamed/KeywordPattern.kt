/*
 * Collects keyword regexes into one alternation pattern and holds two sets of Offsetter objects,
 * which subclasses fill through the protected add methods. getPattern joins the keywords into a
 * single word-bounded regex and caches it, and the cache is rebuilt only when the keyword count
 * differs from the last build.
 */
package unnamed

import java.util.HashSet

open class KeywordPattern {
    
    val keywords: MutableSet<Regex> = HashSet()
    
    private var cachedPattern: Regex? = null
    private var cachedKeywordCount: Int? = null
    
    // Rebuilds the combined keyword pattern whenever the number of keywords changed
    fun getPattern(): Regex {
        val count = keywords.size
        if (cachedKeywordCount == null || cachedKeywordCount != count) {
            cachedPattern = if (keywords.isEmpty()) {
                // With no keywords the pattern is an empty regex, which matches the empty string
                // at every position.
                Regex("")
            } else {
                val sb = StringBuilder("\\b(")
                keywords.forEach { sb.append(it).append('|') }
                // Drops the trailing '|'. For example, keywords a and b give \b(a|b)\b, in set
                // iteration order.
                sb.deleteCharAt(sb.length - 1)
                sb.append(")\\b")
                Regex(sb.toString())
            }
            cachedKeywordCount = keywords.size
        }
        return cachedPattern!!
    }
    
    protected fun addKeyword(keyword: Regex) {
        keywords.add(keyword)
    }
    
    protected fun addOffsetter(offsetter: Offsetter) {
        offsetters.add(offsetter)
    }
    
    protected fun addOffsetter(offsetter: Regex) {
        addOffsetter(OffsetterFactory.create(offsetter))
    }
    
    protected fun addOffsetters(offsetters: Collection<Offsetter>) {
        offsetters.forEach { addOffsetter(it) }
    }
    
    protected fun addDeoffsetter(deoffsetter: Offsetter) {
        deoffsetters.add(deoffsetter)
    }
    
    protected fun addDeoffsetters(deoffsetters: Collection<Offsetter>) {
        deoffsetters.forEach { addDeoffsetter(it) }
    }

    val offsetters: MutableSet<Offsetter> =
        HashSet()

    val deoffsetters: MutableSet<Offsetter> =
        HashSet()
}

/*
 * Supplies the attribute scopes of BracketCompletions that are not deprecated.
 */
package unnamed

object EnabledScopes : () -> List<CompletionScope>{
    override fun invoke(): List<CompletionScope> {
        val list = BracketCompletions.allScopes.filter { it.isEnabled()  }
        return list
    }

}

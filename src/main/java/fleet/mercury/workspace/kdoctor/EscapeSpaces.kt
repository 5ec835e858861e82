/*
 * Escapes each space with a backslash, so "a b" becomes "a\ b".
 */
package fleet.mercury.workspace.kdoctor

internal object EscapeSpaces : (String) -> CharSequence {
  override fun invoke(text: String): CharSequence = text.replace(" ", "\\ ")
}

/*
 * Built once from the initialize answer; a null entry or false flag makes the matching session
 * call fail as UNSUPPORTED.
 */
package com.altatix.languageserver

/** What the server said it can do, from its capabilities. */
class ServerFeatures(
    val completion: Completion?,
    val signatureHelp: SignatureHelp?,
    val hover: Boolean,
    val documentHighlight: Boolean,
) {
    class Completion(val triggerCharacters: Set<String>, val resolve: Boolean)

    class SignatureHelp(val triggerCharacters: Set<String>, val retriggerCharacters: Set<String>)
}

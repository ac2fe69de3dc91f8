/*
 * Declares what an editor can ask of inline suggestions: check, install, start and sign in to the
 * assistant, request suggestions at a caret, and report what became of a shown suggestion.
 */
package com.altatix.completion.inline

import com.altatix.client.request.InlineOutcomeRequest
import com.altatix.client.request.InlineSuggestRequest
import com.altatix.client.response.InlineSignInResponse
import com.altatix.client.response.InlineStatusResponse
import com.altatix.client.response.InlineSuggestResponse

interface InlineManager {
    suspend fun status(): InlineStatusResponse

    suspend fun install(): InlineStatusResponse

    suspend fun start(): InlineStatusResponse

    suspend fun signIn(): InlineSignInResponse

    /**
     * Follows signIn, once the user has used the code and address it returned.
     */
    suspend fun finishSignIn(): InlineStatusResponse

    suspend fun signOut(): InlineStatusResponse

    suspend fun suggest(request: InlineSuggestRequest): InlineSuggestResponse

    /**
     * Reports a suggestion's fate by its id; nothing is returned.
     */
    suspend fun outcome(request: InlineOutcomeRequest)
}

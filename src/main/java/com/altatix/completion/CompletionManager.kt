/*
 * Declares the suspending entry points of a completion service: listing candidates, resolving and
 * reporting a chosen one, signature help, hover and highlights, each taking one request type and
 * all but chosen returning a matching response.
 */
package com.altatix.completion

import com.altatix.client.request.CompletionChosenRequest
import com.altatix.client.request.CompletionRequest
import com.altatix.client.request.CompletionResolveRequest
import com.altatix.client.request.HighlightRequest
import com.altatix.client.request.HoverRequest
import com.altatix.client.request.SignatureRequest
import com.altatix.client.response.CompletionResolveResponse
import com.altatix.client.response.CompletionResponse
import com.altatix.client.response.HighlightResponse
import com.altatix.client.response.HoverResponse
import com.altatix.client.response.SignatureResponse

interface CompletionManager {
  suspend fun complete(request: CompletionRequest): CompletionResponse

  suspend fun resolve(request: CompletionResolveRequest): CompletionResolveResponse

  /**
   * The only member with no response value, so a caller learns of a problem only through an
   * exception.
   */
  suspend fun chosen(request: CompletionChosenRequest)

  suspend fun signature(request: SignatureRequest): SignatureResponse

  suspend fun hover(request: HoverRequest): HoverResponse

  suspend fun highlights(request: HighlightRequest): HighlightResponse
}

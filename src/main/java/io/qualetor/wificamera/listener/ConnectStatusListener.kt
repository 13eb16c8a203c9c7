/*
 * Callback pair reporting a connection outcome, with a response string on success and nothing on
 * failure.
 */
package io.qualetor.wificamera.listener

interface ConnectStatusListener {
    fun onSuccess(response: String)
    fun onFailure()
}

/*
 * Runs one HTTP call described by its constructor values off the main thread and reports the
 * outcome through a callback. send launches a coroutine on Dispatchers.Main and switches to
 * Dispatchers.IO for HttpClient.instance.request. It then turns either the response or the thrown
 * exception into a ResultIO and passes it to the callback. The single job field ties send to
 * cancel, so cancel only reaches the coroutine started by the most recent send.
 */
package com.ad.core.utils.phone

import com.obleno.obfuscated.utils.HttpClient
import com.obleno.obfuscated.network.HttpStatusException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HttpRequest(
    val urlString: String,
    val httpMethod: HttpClient.HttpMethod,
    val headers: Map<String, String>?,
    val body: ByteArray?,
    val timeout: Int?
) {
    /**
     * Holds the coroutine of the latest send; each send replaces it, so an earlier request can no
     * longer be cancelled through this object.
     */
    private var job: Job? = null

    fun cancel() {
        // Does nothing before send has been called. Cancelling while the IO call runs makes
        // withContext end with CancellationException, which the catch below turns into
        // REQUEST_CANCELED, so the callback still runs.
        job?.cancel()
    }

    fun send(
        callback: ((
            request: HttpRequest,
            result: ResultIO<Pair<String, Map<String, List<String>>>, Error>
        ) -> Unit)?
    ) {
        job = CoroutineScope(Dispatchers.Main).launch {
            // Assigned on every path, either inside the IO block or by one of the catch clauses,
            // before the callback reads it.
            var result: ResultIO<Pair<String, Map<String, List<String>>>, Error>
            try {
                withContext(Dispatchers.IO) {
                    val pair = HttpClient.instance.request(
                        this@HttpRequest.urlString,
                        this@HttpRequest.httpMethod,
                        this@HttpRequest.headers,
                        this@HttpRequest.body,
                        this@HttpRequest.timeout
                    )

                    // A null response or a null body text counts as bad data, not as an empty
                    // success.
                    val dataString = pair?.first
                    if (dataString != null && pair != null) {
                        result = ResultIO.Success(
                            Pair(
                                first = dataString,
                                second = pair.second
                            )
                        )
                    } else {
                        result =
                            ResultIO.Failure(
                                SDKError.buildSdkError(
                                    SDKError.SDKErrorCode.BAD_DATA_FROM_REMOTE
                                )
                            )
                    }
                }
            } catch (e: MalformedURLException) {
                result =
                    ResultIO.Failure(
                        SDKError.buildSdkError(
                            SDKError.SDKErrorCode.MALFORMED_URL
                        )
                    )
            } catch (e: SocketTimeoutException) {
                // Catch order matters: SocketTimeoutException is a subclass of
                // InterruptedIOException, which is a subclass of IOException, so this clause must
                // precede them or timeouts would be reported as cancellations.
                result =
                    ResultIO.Failure(
                        SDKError.buildSdkError(
                            SDKError.SDKErrorCode.REQUEST_TIMEOUT
                        )
                    )
            } catch (e: UnknownHostException) {
                result =
                    ResultIO.Failure(
                        SDKError.buildSdkError(
                            SDKError.SDKErrorCode.UNKNOWN_HOST
                        )
                    )
            } catch (e: InterruptedIOException) {
                // Any interrupted IO other than the timeout caught above is reported as a
                // cancellation.
                result =
                    ResultIO.Failure(
                        SDKError.buildSdkError(
                            SDKError.SDKErrorCode.REQUEST_CANCELED
                        )
                    )
            } catch (e: CancellationException) {
                // kotlinx.coroutines uses this CancellationException type for coroutine
                // cancellation, so a cancel() that ends withContext lands here.
                result =
                    ResultIO.Failure(
                        SDKError.buildSdkError(
                            SDKError.SDKErrorCode.REQUEST_CANCELED
                        )
                    )
            } catch (e: IOException) {
                // Catches the IO failures not matched by the narrower clauses above.
                result =
                    ResultIO.Failure(
                        SDKError.buildSdkError(
                            SDKError.SDKErrorCode.REQUEST_INTERRUPTED
                        )
                    )
            } catch (e: HttpStatusException) {
                result =
                    if (e.statusCode == 403) {
                        ResultIO.Failure(
                            SDKError.buildSdkError(
                                SDKError.SDKErrorCode.RESPONSE_403_FORBIDDEN
                            )
                        )
                    } else {
                        ResultIO.Failure(
                            SDKError.buildSdkError(
                                SDKError.SDKErrorCode.RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED
                            )
                        )
                    }
            } catch (e: Exception) {
                // Any other exception, including one thrown while building the success result, is
                // reported as bad data.
                result =
                    ResultIO.Failure(
                        SDKError.buildSdkError(
                            SDKError.SDKErrorCode.BAD_DATA_FROM_REMOTE
                        )
                    )
            }

            // Runs on the main dispatcher because withContext has returned. If the job was
            // cancelled before its body started, this line is never reached.
            callback?.invoke(this@HttpRequest, result)
        }
    }
}

/*
 * Starts a suspend block straight away on the calling thread, with the completion's thread-context
 * elements in place only while the block runs. The block's outcome, whether a value or a thrown
 * error, goes to the completion and never back to the caller. The file suppress lets it call
 * internal kotlinx.coroutines functions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

// Runs the block on the current thread inside the completion's thread context
@Suppress("UNCHECKED_CAST")
internal fun <R, T> runUndispatched(block: suspend (R) -> T, receiver: R, completion: Continuation<T>) {
    val wrapped = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        updateThreadContext(context, null).let {
            try {
                (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, wrapped)
            } finally {
                restoreThreadContext(context, it)
            }
        }
    } catch (e: Throwable) {
        // A throw from the block, including one raised while the thread context is restored,
        // resumes the completion with failure and does not propagate to the caller.
        wrapped.resumeWithException(e)
        return
    }

    // On suspension the block has taken the continuation, and whoever resumes it later finishes
    // the completion.
    if (result === COROUTINE_SUSPENDED) return
    wrapped.resumeWith(Result.success(result as T))
}

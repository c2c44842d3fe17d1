/*
 * Checks runUndispatched with a Completion that records every result. The block must run at once
 * on the calling thread under the completion's context. Its value, its exception or its later
 * resumed value must reach the completion exactly once.
 */
package coroutine

import kotlinx.coroutines.asContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class UndispatchedCoroutinesTest {

    /**
     * Keeps every result, so a double resume would show up as two entries.
     */
    private class Completion<T>(override val context: CoroutineContext = EmptyCoroutineContext) : Continuation<T> {
        val results = mutableListOf<Result<T>>()

        override fun resumeWith(result: Result<T>) {
            results += result
        }
    }

    @Test
    fun blockRunsNowInCompletionsContextAndItsResultReachesTheCompletion() {
        val local = ThreadLocal<String>()
        // asContextElement sets local to "completion's" only while code runs in this context, so
        // the block sees it.
        val completion = Completion<String>(local.asContextElement("completion's"))
        val caller = Thread.currentThread()
        runUndispatched({ r: Int ->
            assertTrue(Thread.currentThread() === caller)
            "$r ${local.get()}"
        }, 1, completion)
        assertEquals(listOf(Result.success("1 completion's")), completion.results)
        // After the block, local is unset again on the caller's thread.
        assertNull(local.get())
    }

    @Test
    fun throwReachesTheCompletionAsFailure() {
        val completion = Completion<Int>()
        val error = IllegalStateException("block")
        runUndispatched({ _: Unit -> throw error }, Unit, completion)
        assertEquals(listOf(Result.failure<Int>(error)), completion.results)
    }

    @Test
    fun suspendedBlockResumesTheCompletionOnceByItsOwnResume() {
        val completion = Completion<Int>()
        var resume: Continuation<Int>? = null
        runUndispatched({ r: Int -> r + suspendCoroutine<Int> { resume = it } }, 1, completion)
        // While suspended, the block has reported nothing; resuming with 2 then completes with 1 +
        // 2 = 3.
        assertTrue(completion.results.isEmpty())
        resume!!.resume(2)
        assertEquals(listOf(Result.success(3)), completion.results)
    }
}

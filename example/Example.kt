/*
 * Runs a chat from the command line through a real TalmevoClient. After each send, main waits for
 * every child job of the runBlocking scope, which is the scope handed to the chat, before sending
 * the next prompt. Once all prompts are done it prints each message, its reasoning and governance
 * fields, and any error.
 */
package ai.talmevo.example

import ai.talmevo.compose.TalmevoChatState
import ai.talmevo.core.TalmevoClient
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

/**
 * Chats with a Talmevo server: args[0] is its base URL, the rest are prompts, each sent once the
 * previous reply has ended; then prints the chat.
 */
fun main(args: Array<String>): Unit = runBlocking {
    val http = OkHttpClient()
    // Without arguments, args[0] throws before any request is made; "talmevo-example" is the model
    // name sent in every request.
    val chat = TalmevoChatState(TalmevoClient(args[0], http), "talmevo-example", this)
    for (prompt in args.drop(1)) {
        chat.send(prompt)
        // Waiting here matters because a send made while a reply is still streaming is ignored, as
        // the chat tests expect.
        coroutineContext.job.children.forEach { it.join() }
    }
    for (message in chat.messages) {
        println("${message.role}: ${message.text}")
        println("  reasoning: ${message.reasoning}")
        println("  governance: ${message.governance?.fields}")
    }
    chat.error?.let { println("error: $it") }
    // OkHttp's dispatcher threads would otherwise keep the JVM alive for a minute.
    http.dispatcher.executorService.shutdown()
}

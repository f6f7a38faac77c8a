/*
 * Declares the chat-message store. Each operation takes a Continuation and returns Object to carry
 * its result. ChatDao_Impl backs these calls with SQL on chat_messages: inserts, per-node reads,
 * pending-sync reads and deletes.
 */
package app.wrapper.safewave.data.local;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import java.util.List;

public interface ChatDao {

    Object insertMessages(List<ChatMessage> list, Continuation<? super Unit> continuation);


    Object insertMessage(ChatMessage chatMessage, Continuation<? super Long> continuation);

    Object getMaxMessageId(int nodeId, Continuation<? super Long> continuation);

    Object getMessagesForNode(int nodeId, Continuation<? super List<ChatMessage>> continuation);

    Object getPendingMessages(Continuation<? super List<ChatMessage>> continuation);

    Object deletePendingMessage(long messageId, Continuation<? super Unit> continuation);

    Object clearAll(Continuation<? super Unit> continuation);
}

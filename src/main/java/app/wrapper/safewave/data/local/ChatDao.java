package app.wrapper.safewave.data.local;

import d5.j_2;

import h5.d_2;

import java.util.List;

public interface ChatDao {

    /**
     * Ids that already exist are skipped silently and are not overwritten.
     */
    Object insertMessages(List<ChatMessage> list, d_2<? super j_2> continuation);


    /**
     * Replaces any row with the same id and returns its row id.
     */
    Object insertMessage(ChatMessage chatMessage, d_2<? super Long> continuation);

    Object getMaxMessageId(int nodeId, d_2<? super Long> continuation);

    Object getMessagesForNode(int nodeId, d_2<? super List<ChatMessage>> continuation);

    Object getPendingMessages(d_2<? super List<ChatMessage>> continuation);

    Object deletePendingMessage(long messageId, d_2<? super j_2> continuation);

    Object clearAll(d_2<? super j_2> continuation);
}

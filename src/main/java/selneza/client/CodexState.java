package selneza.client;

import java.util.Collection;

/** The Codex data installed for this client, and the discoveries the client knowledge holds. */
public final class CodexState {
    private static volatile CodexData data;

    private CodexState() {}

    /** Null until data is installed. */
    public static CodexData data() {
        return data;
    }

    public static void installData(CodexData installed) {
        data = installed;
    }

    /** Answers from ClientKnowledge262, so the two never disagree. */
    public static Collection<String> discoveries() {
        return ClientKnowledge262.known();
    }
}

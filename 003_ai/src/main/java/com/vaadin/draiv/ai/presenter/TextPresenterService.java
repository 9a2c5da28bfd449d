package com.vaadin.draiv.ai.presenter;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.anthropic.AnthropicChatOptions;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.SystemMessage;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.metadata.ChatGenerationMetadata;
import org.springframework.ai.chat.metadata.Usage;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.content.Media;
import org.springframework.ai.mistralai.MistralAiChatOptions;
import org.springframework.ai.model.tool.ToolCallingManager;
import org.springframework.ai.model.tool.ToolExecutionResult;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.util.JsonHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.stereotype.Service;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;

import reactor.core.Disposable;

/**
 * Multi-turn Spring AI chat loop with presenter tools.
 * <p>
 * The conversation is represented as Spring AI {@link Message} items (user
 * messages, assistant turns, and tool results), sent to the model behind the
 * presenter system instructions on every request.
 * <p>
 * The loop runs at most {@link TextPresenterProperties#maxToolRounds()} model
 * calls. Tool executions are recorded in the returned trace, and a tool result
 * with status {@code disconnect_requested} marks the turn as
 * {@link TurnResult#ended()}.
 */
@Service
public class TextPresenterService {

    private static final Logger log = LoggerFactory.getLogger(TextPresenterService.class);

    /**
     * Generation metadata key holding the model's reasoning text, forwarded to
     * streaming consumers as {@code reasoning_delta} events.
     */
    private static final String REASONING_CONTENT = "reasoningContent";

    private static final JsonHelper JSON = new JsonHelper();

    private final TextPresenterProperties properties;
    private final ChatModel chatModel;
    private final ToolCallingManager toolCallingManager;
    private final List<ToolCallback> toolCallbacks;

    /**
     * Creates the text presenter service.
     *
     * @param properties
     *            text presenter configuration
     * @param tools
     *            catalog supplying the chat tool callbacks
     * @param chatModel
     *            model used for presenter turns
     */
    @Autowired
    public TextPresenterService(TextPresenterProperties properties,
            @Qualifier("chatToolCatalog") PresenterToolCatalog tools, ChatModel chatModel) {
        this.properties = properties;
        this.chatModel = chatModel;
        this.toolCallingManager = ToolCallingManager.builder()
                .toolExecutionExceptionProcessor(new PresenterToolErrorProcessor()).build();
        // Each catalog callback is wrapped once here. The resulting list is unmodifiable and is
        // shared by every request's options.
        this.toolCallbacks = tools.toolCallbacks().stream()
                .map(callback -> (ToolCallback) new PrincipalToolCallback(callback)).toList();
    }

    /**
     * Runs one presenter turn with no attachments.
     * <p>
     * {@code priorItems} carries the conversation from earlier turns as Spring AI
     * {@link Message} items. Tool executions are authorized against
     * {@code principal}. Returns the answer, the updated items, and a record of
     * every tool the model called.
     */
    public TurnResult respond(String principal, List<Message> priorItems, String message) {
        return respond(principal, priorItems, message, List.of());
    }

    /**
     * Runs one presenter turn with optional attachments. A turn must carry a
     * message, an attachment, or both; the model receives one user message
     * carrying the text and every attachment, and the returned items include
     * that user message.
     */
    public TurnResult respond(String principal, List<Message> priorItems, String message,
            List<Attachment> attachments) {
        return respond(principal, priorItems, message, attachments, null);
    }

    /**
     * Runs one presenter turn like {@link #respond(String, List, String, List)},
     * invoking {@code events} for every generation event so callers can stream a
     * turn as it happens.
     */
    public TurnResult respond(String principal, List<Message> priorItems, String message,
            List<Attachment> attachments, Consumer<TurnEvent> events) {
        return respond(principal, priorItems, message, attachments, events, null);
    }

    /**
     * Runs one presenter turn against an explicit {@code model}, overriding the
     * configured model when it is non-blank. Passing {@code null} (or blank)
     * keeps the configured default — the behaviour of the overloads above.
     */
    public TurnResult respond(String principal, List<Message> priorItems, String message,
            List<Attachment> attachments, Consumer<TurnEvent> events, String modelOverride) {
        return respond(principal, priorItems, message, attachments, events, modelOverride, null, null);
    }

    /**
     * Runs one presenter turn like
     * {@link #respond(String, List, String, List, Consumer, String)}, optionally
     * overriding the reasoning {@code effort}. A non-blank {@code effort} takes
     * precedence over the configured reasoning effort; blank/{@code null} keeps
     * the configured default.
     * <p>
     * When {@code cancelled} is signalled the in-flight model call respects it: a
     * streaming call is disposed mid-flight rather than run to completion. The
     * returned result carries {@link TurnResult#status()} {@code = "cancelled"}
     * and whatever partial text streamed so far.
     */
    public TurnResult respond(String principal, List<Message> priorItems, String message,
            List<Attachment> attachments, Consumer<TurnEvent> events, String modelOverride, String effort,
            CancelSignal cancelled) {
        if (!properties.isEnabled()) {
            throw new TextPresenterException("OPENAI_API_KEY is not configured");
        }
        boolean hasText = message != null && !message.isBlank();
        boolean hasAttachments = attachments != null && !attachments.isEmpty();
        if (!hasText && !hasAttachments) {
            throw new TextPresenterException("Message or at least one attachment is required");
        }
        // Copying into a new list keeps the caller's priorItems unmodified. The returned items are
        // a separate snapshot.
        List<Message> conversation = new ArrayList<>();
        if (priorItems != null) {
            conversation.addAll(priorItems);
        }
        // A missing message becomes "", so an attachment-only turn still sends a user message with
        // empty text.
        conversation.add(userMessage(Objects.requireNonNullElse(message, ""),
                Objects.requireNonNullElse(attachments, List.of())));
        // Streaming is enabled only when the caller registered an event consumer;
        // otherwise the model is called in one blocking request.
        return run(principal, conversation, PresenterInstructions.textPresenter(), events, modelOverride,
                events != null, effort, cancelled);
    }

    /**
     * Runs one bounded assist step: the model may call tools toward
     * {@code goal} under the assist-step instructions, starting from an empty
     * conversation.
     */
    public AssistResult assist(String principal, String goal) {
        return assist(principal, goal, null);
    }

    /**
     * Runs one bounded assist step like {@link #assist(String, String)} against
     * an explicit {@code model}, overriding the configured model when it is
     * non-blank. Passing {@code null} (or blank) keeps the configured default.
     */
    public AssistResult assist(String principal, String goal, String modelOverride) {
        return assist(principal, goal, modelOverride, null);
    }

    /**
     * Runs one bounded assist step like {@link #assist(String, String, String)},
     * invoking {@code events} for every generation event when non-null.
     */
    public AssistResult assist(String principal, String goal, String modelOverride, Consumer<TurnEvent> events) {
        if (!properties.isEnabled()) {
            throw new TextPresenterException("OPENAI_API_KEY is not configured");
        }
        if (goal == null || goal.isBlank()) {
            throw new TextPresenterException("Assist goal is required");
        }
        List<Message> conversation = new ArrayList<>();
        // Assist always starts from this single user message, with no prior items, no
        // reasoning-effort override and no cancellation signal.
        conversation.add(new UserMessage("Bounded assist goal: " + goal));
        // Streams only when an event consumer is registered, as in respond.
        TurnResult turn = run(principal, conversation, PresenterInstructions.assistStep(), events, modelOverride,
                events != null, null, null);
        // Only the answer text, traces and disconnect flag survive. Status, incomplete reason and
        // the transcript are dropped.
        return new AssistResult(turn.text(), turn.toolCalls(), turn.ended());
    }

    /**
     * Sends the conversation to the model, executing requested tools (with throwing
     * tools surfaced to the model as results) until the model produces an answer
     * without tool calls. Tool authorization uses {@code principal}. All calls of
     * one round are executed in a single {@link ToolCallingManager} pass, which
     * appends one tool-result message. Bounded by
     * {@link TextPresenterProperties#maxToolRounds()}; when the limit is exhausted,
     * {@link TurnResult#incompleteReason()} is {@code "tool_round_limit"}. A
     * {@code null} {@code modelOverride} or {@code reasoningEffort} falls back to
     * configuration. Cancellation is checked before each model round and after
     * each model response.
     */
    private TurnResult run(String principal, List<Message> conversation, String instructions,
            Consumer<TurnEvent> events, String modelOverride, boolean stream, String reasoningEffort,
            CancelSignal cancelled) {
        List<ToolTrace> traces = new ArrayList<>();
        boolean ended = false;
        ChatResponse lastResponse = null;

        // With a limit of zero or less the loop never runs, and the turn returns "" with
        // incompleteReason "tool_round_limit".
        int rounds = properties.maxToolRounds();
        for (int round = 0; round < rounds; round++) {
            // Checkpoint before each model round (including after a prior tool round):
            // if disconnected, stop and return what's collected.
            if (isCancelled(cancelled)) {
                return cancelledResult(lastResponse, conversation, traces, ended);
            }
            // Resolved inside the loop but constant across rounds. It must be non-null, because
            // Map.of below rejects null values.
            String activeModel = modelOverride != null && !modelOverride.isBlank() ? modelOverride
                    : properties.model();
            // The system instructions are prepended per request and never stored in conversation.
            // The returned items therefore never contain the system message.
            Prompt prompt = new Prompt(withSystem(instructions, conversation),
                    chatOptions(activeModel, reasoningEffort, principal));
            emit(events, new TurnEvent("model_request", Map.of("round", round,
                    "model", activeModel, "inputItems", conversation.size())));
            long t0 = System.nanoTime();
            ChatResponse response;
            try {
                response = stream ? streamResponse(prompt, cancelled, events) : chatModel.call(prompt);
            } catch (RuntimeException e) {
                // A streamed failure arrives already described; it is not described a second time.
                throw e instanceof TextPresenterException described ? described
                        : new TextPresenterException(describeError(e), e);
            }
            // Nanoseconds to whole milliseconds, truncated, e.g. 2_500_400_000 ns gives 2500 ms.
            long ms = (System.nanoTime() - t0) / 1_000_000;
            // A null response means the streamed call was stopped mid-flight:
            // treat it as a cancelled turn carrying the partial text streamed so far.
            if (response == null || isCancelled(cancelled)) {
                // An interrupted or empty cancelled stream returns null. In that case the previous
                // round's response is kept, so its text becomes the cancelled answer.
                lastResponse = response != null ? response : lastResponse;
                return cancelledResult(lastResponse, conversation, traces, ended);
            }
            lastResponse = response;
            if (log.isDebugEnabled()) {
                // Debug-only instrumentation: provider-reported usage split into
                // prompt vs completion per round.
                try {
                    Usage usage = response.getMetadata() != null
                            ? response.getMetadata().getUsage()
                            : null;
                    log.debug("[PROBE] round={} modelMs={} inputItems={} promptTok={} completionTok={} totalTok={} native={}",
                            round, ms, conversation.size(),
                            usage != null ? usage.getPromptTokens() : null,
                            usage != null ? usage.getCompletionTokens() : null,
                            usage != null ? usage.getTotalTokens() : null,
                            usage != null ? usage.getNativeUsage() : null);
                } catch (RuntimeException probeEx) {
                    // Never fail the turn over probe logging.
                    log.debug("[PROBE] round={} modelMs={} (usage read failed: {})",
                            round, ms, probeEx.toString());
                }
            }
            AssistantMessage assistant = response.getResult() == null
                    ? null
                    : response.getResult().getOutput();
            // outputItems counts the tool calls when there are any, and otherwise 1 for a plain
            // text answer.
            emit(events, new TurnEvent("model_response", Map.of("round", round,
                    "elapsedMs", ms,
                    "outputItems", assistant == null
                            ? 0
                            : assistant.hasToolCalls() ? assistant.getToolCalls().size() : 1)));
            if (assistant == null) {
                // Without a generated assistant message there is nothing to append and no
                // further model round can continue; return an empty answer and the
                // current transcript.
                return new TurnResult("", List.copyOf(conversation), List.copyOf(traces), ended,
                        finishReason(response), null);
            }
            conversation.add(assistant);

            if (!assistant.hasToolCalls()) {
                return new TurnResult(textOf(assistant), List.copyOf(conversation), List.copyOf(traces),
                        ended, finishReason(response), null);
            }

            List<AssistantMessage.ToolCall> calls = assistant.getToolCalls();
            // Calls are emitted up front in call order; results are emitted after one
            // ToolCallingManager pass returns the complete tool-result message.
            for (AssistantMessage.ToolCall call : calls) {
                // String.valueOf keeps a null argument string from reaching Map.of, which rejects
                // nulls; a null becomes the text "null".
                emit(events, new TurnEvent("tool_call", Map.of("name", call.name(), "args",
                        String.valueOf(call.arguments()))));
            }
            long ts = System.nanoTime();
            ToolResponseMessage toolMessage = executeTools(prompt, response, calls);
            long tms = (System.nanoTime() - ts) / 1_000_000;
            // The tool-result message must follow the assistant message that requested it.
            // Appending it before the next round keeps each call paired with its result.
            conversation.add(toolMessage);
            if (log.isDebugEnabled()) {
                // Debug-only character-size tally of each tool result.
                StringBuilder toolSizes = new StringBuilder();
                for (ToolResponseMessage.ToolResponse tr : toolMessage.getResponses()) {
                    toolSizes.append(tr.name()).append('=').append(String.valueOf(tr.responseData()).length())
                            .append("ch ");
                }
                log.debug("[PROBE] round={} toolMs={} tools=[{}]", round, tms, toolSizes.toString().trim());
            }
            for (ToolResponseMessage.ToolResponse tr : toolMessage.getResponses()) {
                traces.add(new ToolTrace(tr.name(), argsOf(calls, tr.id()), tr.responseData()));
                emit(events, new TurnEvent("tool_result", Map.of("name", tr.name(), "elapsedMs", tms,
                        "output", String.valueOf(tr.responseData()))));
                // Once set, ended stays true for the rest of the turn. It does not stop the loop:
                // the model still gets further rounds after a disconnect request.
                if (isDisconnectRequested(tr.responseData())) {
                    ended = true;
                }
            }
        }

        // Exhausted the tool-round limit without a final answer.
        return new TurnResult(textOf(lastResponse), List.copyOf(conversation), List.copyOf(traces),
                ended, finishReason(lastResponse), "tool_round_limit");
    }

    private static List<Message> withSystem(String instructions, List<Message> conversation) {
        List<Message> messages = new ArrayList<>(conversation.size() + 1);
        messages.add(new SystemMessage(instructions));
        messages.addAll(conversation);
        return messages;
    }

    private ChatOptions chatOptions(String model, String reasoningEffort, String principal) {
        // The tool context is passed to every tool invocation and carries the
        // authenticated caller.
        Map<String, Object> toolContext = Map.of("principal", principal);
        if (properties.isMistral()) {
            // Mistral options take maxTokens rather than maxCompletionTokens.
            var builder = MistralAiChatOptions.builder();
            builder.model(model);
            // The output cap is fixed at 4000 tokens for every provider. Only the OpenAI branch
            // also sends a reasoning effort.
            builder.maxTokens(4000);
            builder.toolCallbacks(toolCallbacks);
            builder.toolContext(toolContext);
            // The Mistral model runs requested tools itself unless told not to; this loop runs
            // them, so it sees each call, traces it and notices a disconnect request.
            builder.internalToolExecutionEnabled(false);
            return builder.build();
        }
        if (properties.isAnthropic()) {
            // Anthropic options take maxTokens rather than maxCompletionTokens.
            var builder = AnthropicChatOptions.builder();
            builder.model(model);
            builder.maxTokens(4000);
            builder.toolCallbacks(toolCallbacks);
            builder.toolContext(toolContext);
            return builder.build();
        }
        OpenAiChatOptions.Builder builder = OpenAiChatOptions.builder();
        builder.model(model);
        builder.maxCompletionTokens(4000);
        builder.toolCallbacks(toolCallbacks);
        builder.toolContext(toolContext);
        // The client-supplied effort (when present) outranks the configured default.
        String effort = reasoningEffort != null && !reasoningEffort.isBlank()
                ? reasoningEffort
                : properties.reasoningEffort();
        // The effort is dropped for models outside the reasoning families, even when the caller
        // supplied one.
        if (effort != null && !effort.isBlank() && supportsReasoning(model)) {
            builder.reasoningEffort(effort);
        }
        return builder.build();
    }

    /**
     * Executes one batch of requested tools and returns the resulting tool-result
     * message. If the tool calling manager throws, every requested call receives
     * the error as a JSON result instead.
     */
    private ToolResponseMessage executeTools(Prompt prompt, ChatResponse response,
            List<AssistantMessage.ToolCall> calls) {
        // Takes the last history entry as this round's tool results, so the history must end with
        // a ToolResponseMessage. Any runtime failure, including a different last entry, falls to
        // the catch below.
        try {
            ToolExecutionResult result = toolCallingManager.executeToolCalls(prompt, response);
            List<Message> history = result.conversationHistory();
            return (ToolResponseMessage) history.get(history.size() - 1);
        } catch (RuntimeException e) {
            // The same error JSON is given to every requested call, e.g.
            // {"error":"IllegalStateException"} when the exception has no message. This keeps one
            // result per call id so the next model round sees every call answered.
            String error = JSON.toJson(Map.of("error",
                    e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            return ToolResponseMessage.builder()
                    .responses(calls.stream()
                            .map(call -> new ToolResponseMessage.ToolResponse(
                                    call.id(), call.name(), error))
                            .toList())
                    .build();
        }
    }

    /**
     * Pairs a result with its call by id. A null call id, or no matching id, yields "" rather than
     * null.
     */
    private static String argsOf(List<AssistantMessage.ToolCall> calls, String id) {
        return calls.stream()
                .filter(call -> call.id() != null && call.id().equals(id))
                .map(AssistantMessage.ToolCall::arguments)
                .findFirst()
                .orElse("");
    }

    /**
     * The cheap substring test skips JSON parsing for results that cannot match. A result counts
     * only when its top-level "status" field equals the value exactly. Text that is not JSON, or
     * merely mentions the word, returns false.
     */
    private static boolean isDisconnectRequested(String responseData) {
        if (responseData == null || !responseData.contains("disconnect_requested")) {
            return false;
        }
        try {
            Map<String, Object> parsed = JSON.fromJsonToMap(responseData);
            return "disconnect_requested".equals(parsed.get("status"));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Runs one model round as a stream instead of a blocking call, accumulating
     * the answer text, forwarding each token as a {@code text_delta}
     * {@link TurnEvent} as it arrives, and returning an equivalent
     * {@link ChatResponse} for the rest of the loop. The calling thread waits on
     * a latch until the stream completes, fails, or is cancelled. A tool-calling
     * chunk is returned directly so {@code ToolCallingManager} retains its full
     * response metadata.
     */
    private ChatResponse streamResponse(Prompt prompt, CancelSignal cancelled, Consumer<TurnEvent> events) {
        StringBuilder answer = new StringBuilder();
        AtomicReference<ChatResponse> toolChunk = new AtomicReference<>();
        AtomicReference<String> finishReason = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The three callbacks run on the stream's thread, not the caller's. Both the error and
        // completion callbacks count the latch down, so every terminal signal releases the waiting
        // caller. The latch's countDown/await pairing makes the builder and references written on
        // the stream thread visible here after await returns.
        final Disposable subscription = chatModel.stream(prompt).subscribe(
                chunk -> accumulateChunk(chunk, answer, toolChunk, finishReason, events),
                error -> {
                    failure.set(error);
                    done.countDown();
                },
                done::countDown);
        // Cancelling disposes the upstream subscription so the model stops
        // generating instead of finishing the stream.
        if (cancelled != null) {
            // If cancel() already ran before this point, attach closes the resource at once.
            // Disposing here therefore also covers a cancel that raced ahead of the subscription.
            cancelled.attach(() -> {
                subscription.dispose();
                done.countDown();
            });
        }
        try {
            done.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, and the stream is disposed so it
            // stops generating. Returning null makes run treat this as a cancelled turn.
            Thread.currentThread().interrupt();
            subscription.dispose();
            return null;
        }
        if (failure.get() != null) {
            throw new TextPresenterException(describeError(failure.get()), failure.get());
        }
        // A tool-call chunk wins over streamed text: the loop needs that chunk's tool calls and
        // metadata for ToolCallingManager. Any text that streamed alongside it is not returned.
        if (toolChunk.get() != null) {
            return toolChunk.get();
        }
        // Streamed text may be partial after cancellation; keep it if any arrived.
        if (isCancelled(cancelled)) {
            // Returning null when nothing streamed lets run fall back to the previous round's
            // response for the cancelled result's text.
            return answer.isEmpty() ? null : textResponse(answer.toString(), null);
        }
        return textResponse(answer.toString(), finishReason.get());
    }

    /**
     * Handles one raw model chunk: retains the latest tool-call chunk for
     * execution, emits text immediately, and keeps only the latest finish reason.
     * Metadata-only chunks never erase accumulated text. Reasoning text is
     * emitted as {@code reasoning_delta} events but not added to the answer.
     */
    private void accumulateChunk(ChatResponse chunk, StringBuilder answer,
            AtomicReference<ChatResponse> toolChunk, AtomicReference<String> finishReason,
            Consumer<TurnEvent> events) {
        Generation generation = chunk == null ? null : chunk.getResult();
        if (generation == null) {
            return;
        }
        AssistantMessage output = generation.getOutput();
        // Only the latest chunk carrying tool calls is kept; an earlier tool-call chunk is
        // replaced by a later one.
        if (output != null && output.hasToolCalls()) {
            toolChunk.set(chunk);
        }
        String text = output == null ? null : output.getText();
        if (text != null && !text.isEmpty()) {
            answer.append(text);
            emit(events, new TurnEvent("text_delta", Map.of("text", text)));
        }
        if (generation.getMetadata() != null) {
            if (generation.getMetadata().getFinishReason() != null) {
                finishReason.set(generation.getMetadata().getFinishReason());
            }
            // Reasoning text is sent to the chat but not added to the transcript.
            if (generation.getMetadata().containsKey(REASONING_CONTENT)) {
                Object rc = generation.getMetadata().get(REASONING_CONTENT);
                if (rc instanceof String rs && !rs.isEmpty()) {
                    emit(events, new TurnEvent("reasoning_delta", Map.of("text", rs)));
                }
            }
        }
    }

    private static ChatResponse textResponse(String text, String finishReason) {
        AssistantMessage message = new AssistantMessage(text == null ? "" : text);
        // A blank finish reason is left out of the metadata, so finishReason() later reports null
        // for this response.
        if (finishReason != null && !finishReason.isBlank()) {
            return new ChatResponse(List.of(new Generation(message,
                    ChatGenerationMetadata.builder().finishReason(finishReason).build())));
        }
        return new ChatResponse(List.of(new Generation(message)));
    }

    /**
     * Builds the result for a cancelled turn: the text of the last response (or the
     * partial text streamed so far), status {@code "cancelled"}, and the transcript
     * accumulated up to the cancellation point.
     */
    private static TurnResult cancelledResult(ChatResponse response, List<Message> conversation,
            List<ToolTrace> traces, boolean ended) {
        return new TurnResult(textOf(response), List.copyOf(conversation), List.copyOf(traces), ended,
                "cancelled", "cancelled");
    }

    private static boolean isCancelled(CancelSignal cancelled) {
        return cancelled != null && cancelled.isCancelled();
    }

    /**
     * Whether {@code model} belongs to a reasoning family that is sent the
     * reasoning effort: {@code o1}/{@code o3}/{@code o4} and {@code gpt-5}.
     */
    private static boolean supportsReasoning(String model) {
        if (model == null) {
            return false;
        }
        String m = model.toLowerCase(Locale.ROOT);
        // Compares in lower case, so "GPT-5-mini" and "o3-pro" both match. Any name merely
        // starting with "o1", such as "o1x", matches too.
        return m.startsWith("gpt-5")
                || m.startsWith("o1")
                || m.startsWith("o3")
                || m.startsWith("o4");
    }

    private String describeError(Throwable e) {
        return describeError(e, properties);
    }

    /**
     * Matches on the exception text only, so the order of checks decides the message. Quota is
     * tested before rate limit, so a quota failure whose text also contains "429" gets the quota
     * message. Anything unmatched falls through to a generic message that carries the raw text,
     * e.g. "AI request failed: Connection reset".
     */
    static String describeError(Throwable e, TextPresenterProperties properties) {
        // Maps common provider failures (quota, rate limit, rejected key) to
        // user-facing messages by matching the exception message.
        String message = e.getMessage();
        if (message == null || message.isBlank()) {
            message = e.getClass().getSimpleName();
        }
        String provider = properties.providerDisplayName();
        String lower = message.toLowerCase(Locale.ROOT);
        if (lower.contains("insufficient_quota") || lower.contains("exceeded your current quota")) {
            return provider + ": your account has no remaining quota. Add credits or check billing, then try again.";
        }
        if (lower.contains("rate limit") || lower.contains("rate_limit") || lower.contains("429")) {
            return provider + ": rate limit reached. Wait a moment and try again.";
        }
        if (lower.contains("invalid api key") || lower.contains("incorrect api key") || lower.contains("401")) {
            return provider + ": the API key was rejected. Check " + properties.apiKeyProperty() + ".";
        }
        log.debug("Chat model request failed", e);
        return "AI request failed: " + message;
    }

    /**
     * The event is built by the caller before this method runs. A failure while building it, such
     * as a null map value, is not caught here.
     */
    private static void emit(Consumer<TurnEvent> events, TurnEvent event) {
        if (events == null) {
            return;
        }
        try {
            events.accept(event);
        } catch (RuntimeException eventFailure) {
            // Observer failure must not affect the model loop or its result.
        }
    }

    /** Builds the user turn, attaching each attachment as Spring AI media. */
    private static UserMessage userMessage(String message, List<Attachment> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            return new UserMessage(message);
        }
        List<Media> media = new ArrayList<>();
        for (Attachment att : attachments) {
            // Null entries are skipped. A list holding only nulls yields a user message with an
            // empty media list.
            if (att == null) {
                continue;
            }
            MimeType mimeType = att.mimeType() == null
                    ? MimeTypeUtils.APPLICATION_OCTET_STREAM
                    : MimeType.valueOf(att.mimeType());
            ByteArrayResource data = new ByteArrayResource(
                    Base64.getDecoder().decode(att.base64())) {
                @Override
                public String getFilename() {
                    return att.filename() == null ? "attachment" : att.filename();
                }
            };
            media.add(Media.builder()
                    .mimeType(mimeType)
                    .data(data)
                    .name(att.filename() == null ? "attachment" : att.filename())
                    .build());
        }
        return UserMessage.builder().text(message).media(media).build();
    }

    private static String textOf(ChatResponse response) {
        if (response == null || response.getResult() == null) {
            return "";
        }
        return textOf(response.getResult().getOutput());
    }

    private static String textOf(AssistantMessage assistant) {
        if (assistant == null) {
            return "";
        }
        String text = assistant.getText();
        return text == null ? "" : text;
    }

    private static String finishReason(ChatResponse response) {
        if (response == null || response.getResult() == null || response.getResult().getMetadata() == null) {
            return null;
        }
        String reason = response.getResult().getMetadata().getFinishReason();
        // Lower-cased so callers compare one spelling, e.g. "STOP" becomes "stop". Blank reasons
        // become null.
        return reason == null || reason.isBlank() ? null : reason.toLowerCase(Locale.ROOT);
    }

    /**
     * An image/document attachment sent with a chat turn. {@code base64} is the
     * bare base64 payload (no data-URL prefix) and {@code mimeType} its MIME type.
     */
    public record Attachment(String filename, String mimeType, String base64) {
    }

    /**
     * A generation event emitted while a turn runs, for streaming consumers.
     * {@code type} is one of {@code model_request}, {@code model_response},
     * {@code tool_call}, {@code tool_result}, {@code text_delta}, and
     * {@code reasoning_delta}; {@code data} carries the event payload.
     */
    public record TurnEvent(String type, Map<String, Object> data) {
    }

    /**
     * Cooperative cancellation signal for a {@link TextPresenterService#respond}
     * call: the caller cancels it when the client walks away mid-turn, and the loop
     * stops while waiting for a streamed model response or before the next model
     * round, returning a result with {@code status() == "cancelled"}.
     * <p>
     * Also carries the streamed call's {@link Closeable} resource (attached by
     * {@link TextPresenterService#streamResponse}) so {@link #cancel()} aborts the
     * upstream request instead of waiting for the flag to be noticed.
     */
    public static final class CancelSignal {

        private volatile boolean cancelled;
        private volatile Closeable resource;

        /** Whether cancellation was signalled. */
        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Signals cancellation and aborts the in-flight streamed model call
         * instead of waiting for the current chunk.
         */
        public void cancel() {
            // The flag is set before closing, so a concurrent attach sees cancellation and closes
            // its own resource.
            cancelled = true;
            closeResource();
        }

        /**
         * Binds the resource to abort on {@link #cancel()}; aborts at once
         * when cancellation already happened.
         */
        void attach(Closeable c) {
            // The latest attached resource replaces any earlier one, so only the current round's
            // stream is aborted on cancel.
            this.resource = c;
            if (cancelled) {
                closeResource();
            }
        }

        private void closeResource() {
            Closeable c = this.resource;
            if (c != null) {
                try {
                    // Close failures are swallowed so cancel() never throws to the caller.
                    c.close();
                } catch (Exception ignored) {
                    // ignored
                }
            }
        }
    }

    /**
     * A single tool execution: its name, JSON arguments, and JSON string
     * result.
     */
    public record ToolTrace(String name, String args, String result) {
    }

    /**
     * The result of a presenter turn.
     *
     * @param conversationItems
     *            conversation through this turn
     * @param toolCalls
     *            tools executed during the turn
     * @param ended
     *            whether the turn requested a disconnect
     * @param status
     *            the provider's finish reason in lower case, or
     *            {@code "cancelled"}
     * @param incompleteReason
     *            {@code tool_round_limit} or {@code cancelled};
     *            {@code null} otherwise
     */
    public record TurnResult(String text, List<Message> conversationItems, List<ToolTrace> toolCalls,
                             boolean ended, String status, String incompleteReason) {
    }

    /**
     * The result of one bounded assist step (no carried conversation).
     *
     * @param summary
     *            model's summary of the step
     * @param toolCalls
     *            tools executed during the step
     * @param ended
     *            whether a tool requested a disconnect
     */
    public record AssistResult(String summary, List<ToolTrace> toolCalls, boolean ended) {
    }

    /** Raised when a text presenter request fails or is not configured. */
    public static class TextPresenterException extends RuntimeException {
        public TextPresenterException(String message) {
            super(message);
        }

        public TextPresenterException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}

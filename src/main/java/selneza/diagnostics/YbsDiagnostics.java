/*
 * Records diagnostic events as one-line JSON records, appended both to a per-process session log
 * and to a shared latest log under logs/yellowbedsticks-diagnostics in the working directory, and
 * keeps a running assessment of them. Each event goes through event, which stamps the time, a
 * global sequence number and the thread name, appends the line, then hands the type to assess.
 * assess tallies the type, marks feature coverage, collects findings and rewrites the assessment
 * JSON files. The paths, counters, sets and initialized flag are guarded by LOCK, and nothing is
 * written until initialize succeeds. finalizeSession or the shutdown hook writes a finalized
 * assessment, which also checks for unfinished phases.
 */
package selneza.diagnostics;

import selneza.SelneZa;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class YbsDiagnostics {
    /**
     * Formats in UTC as date digits, a hyphen, then time digits, so session file names sort
     * chronologically whatever the local zone.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss").withZone(ZoneOffset.UTC);
    /**
     * Incremented outside LOCK, so every call to event gets a distinct, increasing number across
     * threads, even when nothing is written.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static final Object LOCK = new Object();
    /**
     * Insertion-ordered, so the assessment lists event types, coverage and findings in first-seen
     * order; the sets drop duplicates.
     */
    private static final Map<String, Long> EVENT_COUNTS = new LinkedHashMap<>();
    private static final Set<String> COVERAGE = new LinkedHashSet<>();
    private static final Set<String> FINDINGS = new LinkedHashSet<>();
    /**
     * Stay null until initialize succeeds; append and writeAssessment check them before touching
     * the disk.
     */
    private static Path sessionFile, latestFile, sessionAssessmentFile, latestAssessmentFile;
    private static boolean initialized;

    private YbsDiagnostics() {}

    /**
     * Only the first successful call creates the files and hook; later calls skip setup but still
     * log diagnostics_initialized. On failure initialized stays false, so a later call retries.
     */
    public static void initialize(String logicalSide) {
        synchronized (LOCK) {
            if (!initialized) {
                Path root = Path.of(System.getProperty("user.dir", ".")).resolve("logs")
                        .resolve("yellowbedsticks-diagnostics");
                try {
                    Files.createDirectories(root);
                    // The timestamp plus pid keeps two processes started in the same second from
                    // sharing session or assessment files.
                    String stamp = FILE_TIME.format(Instant.now());
                    sessionFile = root.resolve("session-" + stamp + "-" + ProcessHandle.current().pid()
                            + ".jsonl");
                    latestFile = root.resolve("latest.jsonl");
                    sessionAssessmentFile = root.resolve("assessment-" + stamp + "-"
                            + ProcessHandle.current().pid() + ".json");
                    latestAssessmentFile = root.resolve("latest-assessment.json");
                    // Empties latest.jsonl so it holds only this process's events; the session
                    // file is created on the first append.
                    Files.writeString(latestFile, "", StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                    initialized = true;
                    // Writes a finalized assessment at JVM exit even when finalizeSession is never
                    // called.
                    Runtime.getRuntime().addShutdownHook(new Thread(
                            () -> writeAssessment(true), "YellowBedSticks-Diagnostics-Finalizer"));
                } catch (Throwable failure) {
                    SelneZa.LOGGER.warn("Could not initialize local YellowBedSticks diagnostics", failure);
                    return;
                }
            }
        }
        // Logged outside LOCK because event takes the lock itself; Map.of throws on a null
        // logicalSide.
        event("diagnostics_initialized", Map.of("side", logicalSide,
                "build", SelneZa.VERSION, "algorithm", SelneZa.ALGORITHM_VERSION, "protocol", SelneZa.PROTOCOL_VERSION));
    }

    public static void event(String type) { event(type, Map.of()); }

    /**
     * Details are put after the standard fields, so a detail named time, sequence, event or thread
     * overwrites it.
     */
    public static void event(String type, Map<String, ?> details) {
        LinkedHashMap<String, Object> record = new LinkedHashMap<>();
        record.put("time", Instant.now().toString());
        record.put("sequence", SEQUENCE.incrementAndGet());
        record.put("event", type);
        record.put("thread", Thread.currentThread().getName());
        if (details != null) details.forEach((key, value) -> record.put(String.valueOf(key), safeValue(value)));
        // append and assess each take LOCK separately, so lines from different threads can reach
        // the files out of sequence order.
        append(compactJson(record) + System.lineSeparator());
        assess(type, details);
    }

    /**
     * Adds exception, message and stack keys over any caller details with the same names;
     * describeFailure reads exception and message when the type counts as a failure.
     */
    public static void failure(String type, Throwable failure, Map<String, ?> details) {
        LinkedHashMap<String, Object> merged = new LinkedHashMap<>();
        if (details != null) merged.putAll(details);
        if (failure != null) {
            merged.put("exception", failure.getClass().getName());
            // A null message is stored as the string "null", which describeFailure turns into "no
            // message".
            merged.put("message", String.valueOf(failure.getMessage()));
            StringWriter trace = new StringWriter();
            failure.printStackTrace(new PrintWriter(trace));
            String text = trace.toString();
            // Caps the stack trace at 16384 characters to keep a record bounded.
            merged.put("stack", text.length() > 16384 ? text.substring(0, 16384) : text);
        }
        event(type, merged);
    }

    /**
     * Null until initialize succeeds.
     */
    public static Path latestFile() { synchronized (LOCK) { return latestFile; } }
    public static void finalizeSession(String reason) {
        // A null reason is recorded as "unknown".
        event("diagnostics_finalizing", Map.of("reason", reason == null ? "unknown" : reason));
        writeAssessment(true);
    }

    private static void append(String line) {
        synchronized (LOCK) {
            // Events are dropped silently before a successful initialize.
            if (!initialized || sessionFile == null || latestFile == null) return;
            try {
                Files.writeString(sessionFile, line, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                Files.writeString(latestFile, line, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Throwable failure) {
                SelneZa.LOGGER.debug("Could not append YellowBedSticks diagnostics", failure);
            }
        }
    }

    private static void assess(String type, Map<String, ?> details) {
        synchronized (LOCK) {
            if (!initialized) return;
            EVENT_COUNTS.merge(type, 1L, Long::sum);
            switch (type) {
                case "client_initialized", "mod_initialized" -> COVERAGE.add("startup");
                case "generation_complete" -> COVERAGE.add("recipe_generation");
                case "reload_complete" -> COVERAGE.add("datapack_reload");
                case "compass_opened" -> COVERAGE.add("crafting_compass");
                case "search_focus_restored" -> COVERAGE.add("search_focus");
                case "difficulty_preview_complete" -> COVERAGE.add("create_world_preview");
                case "identity_discovered", "recipe_book_discovery" -> COVERAGE.add("discovery");
                case "favorite_toggled" -> COVERAGE.add("favorites");
                default -> {}
            }
            // Only a Boolean true counts; a string "true" does not mark sync coverage.
            if ("world_state_received".equals(type) && Boolean.TRUE.equals(value(details, "validated")))
                COVERAGE.add("server_client_sync");
            // Any type ending in _failed or containing failure is a finding; reload_failed with no
            // details yields "reload_failed: unknown exception — no message".
            if (type.endsWith("_failed") || type.contains("failure"))
                FINDINGS.add(describeFailure(type, details));
            // Ready but not validated gives, for example, "protocol=true, algorithm=false,
            // fingerprint=null, mapping=true" from the four match flags.
            if ("world_state_received".equals(type) && Boolean.TRUE.equals(value(details, "ready"))
                    && !Boolean.TRUE.equals(value(details, "validated")))
                FINDINGS.add("Server/client recipe state did not validate: " + validationFlags(details));
            if ("compass_open_blocked".equals(type)) {
                String problem = String.valueOf(value(details, "problem"));
                // Messages containing "still activating" are not recorded; a missing problem is
                // recorded as "null".
                if (!problem.contains("still activating"))
                    FINDINGS.add("Crafting Compass was blocked after activation: " + problem);
            }
            // The assessment files are rewritten after every event, still under LOCK.
            writeAssessment(false);
        }
    }

    private static Object value(Map<String, ?> details, String key) {
        return details == null ? null : details.get(key);
    }

    private static String describeFailure(String type, Map<String, ?> details) {
        String exception = String.valueOf(value(details, "exception"));
        String message = String.valueOf(value(details, "message"));
        // String.valueOf on a missing key gives "null", so absent values and a literal "null"
        // string are both replaced.
        if ("null".equals(exception)) exception = "unknown exception";
        if ("null".equals(message)) message = "no message";
        return type + ": " + exception + " — " + message;
    }

    private static String validationFlags(Map<String, ?> details) {
        return "protocol=" + value(details, "protocol_match") + ", algorithm="
                + value(details, "algorithm_match") + ", fingerprint="
                + value(details, "fingerprint_match") + ", mapping="
                + value(details, "mapping_match");
    }

    private static void writeAssessment(boolean finalized) {
        synchronized (LOCK) {
            if (!initialized || latestAssessmentFile == null || sessionAssessmentFile == null) return;
            try {
                String json = assessmentJson(finalized);
                writeReplace(sessionAssessmentFile, json);
                writeReplace(latestAssessmentFile, json);
            } catch (Throwable failure) {
                SelneZa.LOGGER.debug("Could not update YellowBedSticks playtest assessment", failure);
            }
        }
    }

    // Writes to a sibling temp file first, then moves it over the target (atomically where supported).
    private static void writeReplace(Path target, String text) throws IOException {
        // A fixed .tmp name per target is reused each time; LOCK keeps two writes from sharing it.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temporary, text, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        try {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String assessmentJson(boolean finalized) {
        // Works on a copy so shutdown-only findings never enter FINDINGS; a later non-final write
        // drops them again.
        LinkedHashSet<String> currentFindings = new LinkedHashSet<>(FINDINGS);
        if (finalized) {
            // If generation_started was seen 3 times and generation_complete 2, the phase is
            // reported unfinished.
            unfinished(currentFindings, "generation_started", "generation_complete",
                    "Recipe generation started but did not complete before shutdown");
            unfinished(currentFindings, "reload_started", "reload_complete",
                    "Generated datapack reload started but did not complete before shutdown");
        }
        // Any finding gives NEEDS_CHANGES; with none, a finalized write is CLEAN and an interim
        // one COLLECTING.
        String status = currentFindings.isEmpty() ? (finalized ? "CLEAN" : "COLLECTING") : "NEEDS_CHANGES";
        StringBuilder out = new StringBuilder("{\n");
        jsonField(out, "updated", Instant.now().toString(), true);
        jsonField(out, "build", SelneZa.VERSION, true);
        jsonField(out, "status", status, true);
        out.append("  \"finalized\": ").append(finalized).append(",\n");
        // Counts every event call, including those raised before initialization, which never
        // reached the logs.
        out.append("  \"event_count\": ").append(SEQUENCE.get()).append(",\n");
        jsonArray(out, "coverage", COVERAGE, true);
        jsonObject(out, "event_counts", EVENT_COUNTS, true);
        // Passes false because this is the last field, so no trailing comma precedes the closing
        // brace.
        jsonArray(out, "necessary_changes", currentFindings, false);
        return out.append("}\n").toString();
    }

    // Flags a phase that was started more often than it was completed.
    private static void unfinished(Set<String> findings, String started, String completed, String text) {
        if (EVENT_COUNTS.getOrDefault(started, 0L) > EVENT_COUNTS.getOrDefault(completed, 0L))
            findings.add(text);
    }

    /**
     * The comma flag decides whether another field follows; only the last field may pass false.
     */
    private static void jsonField(StringBuilder out, String key, String value, boolean comma) {
        out.append("  "); quote(out, key); out.append(": "); quote(out, value);
        out.append(comma ? ",\n" : "\n");
    }

    private static void jsonArray(StringBuilder out, String key, Iterable<String> values, boolean comma) {
        out.append("  "); quote(out, key); out.append(": [");
        boolean first = true;
        for (String value : values) { if (!first) out.append(", "); first = false; quote(out, value); }
        out.append(']').append(comma ? ",\n" : "\n");
    }

    private static void jsonObject(StringBuilder out, String key, Map<String, Long> values, boolean comma) {
        out.append("  "); quote(out, key); out.append(": {");
        boolean first = true;
        for (Map.Entry<String, Long> entry : values.entrySet()) {
            if (!first) out.append(", ");
            first = false;
            quote(out, entry.getKey()); out.append(": ").append(entry.getValue());
        }
        out.append('}').append(comma ? ",\n" : "\n");
    }

    /**
     * Reduces values to types compactJson can write directly: enums become their name and anything
     * else its toString.
     */
    private static Object safeValue(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String)
            return value;
        if (value instanceof Enum<?> enumeration) return enumeration.name();
        return String.valueOf(value);
    }

    private static String compactJson(Map<String, Object> values) {
        StringBuilder out = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!first) out.append(',');
            first = false;
            quote(out, entry.getKey()); out.append(':');
            Object value = entry.getValue();
            // Nulls become JSON null and numbers and booleans are written bare; everything else is
            // quoted.
            if (value == null) out.append("null");
            else if (value instanceof Number || value instanceof Boolean) out.append(value);
            else quote(out, String.valueOf(value));
        }
        return out.append('}').toString();
    }

    public static void quote(StringBuilder out, String value) {
        out.append('"');
        // Throws if value is null, since its length is read; non-ASCII characters are copied
        // unescaped.
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (character < 0x20) out.append(String.format("\\u%04x", (int) character));
                    else out.append(character);
                }
            }
        }
        out.append('"');
    }
}

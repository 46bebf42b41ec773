package co.garlador.garlador;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An encoder that cannot be set up on this device: a code naming the encoder, a message, the cause
 * and details.
 */
class EncoderException extends Exception {
    private final String code;
    /**
     * Insertion-ordered, so details are reported in the order they were added.
     */
    private final Map<String, Object> details = new LinkedHashMap<>();

    EncoderException(String code, String message) {
        this(code, message, null);
    }

    EncoderException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    void addDetail(String key, String value) {
        details.put(key, value);
    }

    void addDetail(String key, int value) {
        details.put(key, value);
    }

    /**
     * Records the failure, its code and details on the current action and logs it as a warning.
     */
    void report() {
        // Order: the throwable is logged first, then the code and each detail go onto the current
        // action.
        Debugger.logErrorThrowable(this);
        Debugger.addString("errorCode", code);
        for (Map.Entry<String, Object> detail : details.entrySet()) {
            Debugger.addObject(detail.getKey(), detail.getValue());
        }
        // The warning repeats the code and details together with the full stack trace.
        Debugger.warnFormatted("Encoder unavailable (%s) %s: %s", code, details, Debugger.stackTraceOf(this));
    }
}

// Stand-in for the ES SDK's support layer (vendor code no registry serves): what the first-commit
// ES SDK files call, written from their calls.
package dradelor.sdk.support;

import dradelor.sdk.support.args.EsMap;

/** An SDK failure with its code; reasonCode, when not 0, is the code to report instead. */
public class EsException extends RuntimeException {
    private final int code;
    private final int reasonCode;
    private final EsMap data;

    public EsException(int code, String message) {
        this(code, message, null);
    }

    public EsException(int code, String message, EsMap data) {
        super(message);
        this.code = code;
        this.reasonCode = 0;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public EsMap getData() {
        return data;
    }
}

/*
 * Checked IOException subtype, separate from the unchecked java.nio BufferOverflowException that
 * has the same simple name.
 */
package com.melsadex.join.homed.proxy;

import java.io.IOException;

public class BufferOverflowException extends IOException {

    private static final long serialVersionUID = -322401823167626048L;
    
    public BufferOverflowException() { }
    
    public BufferOverflowException(String message) {
        super(message);
    }

}

// Stand-in for the vendor toolkit (com.sunrain.toolkit), which no registry serves: the members the
// ES SDK files call, written from their calls.
package com.sunrain.toolkit.utils;

import java.io.ByteArrayOutputStream;

public final class ShellUtils {
    public static class CommandResult {
        public int result;
        public String successMsg;
        public String errorMsg;

        @Override
        public String toString() {
            return "result: " + result + ", success: " + successMsg + ", error: " + errorMsg;
        }
    }

    /** Runs the command with sh (su when isRooted) and waits for it. */
    public static CommandResult execCmd(String command, boolean isRooted) {
        CommandResult r = new CommandResult();
        try {
            Process p = new ProcessBuilder(isRooted ? "su" : "sh", "-c", command).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
            FileUtils.copy(p.getInputStream(), out);
            FileUtils.copy(p.getErrorStream(), err);
            r.result = p.waitFor();
            r.successMsg = out.toString();
            r.errorMsg = err.toString();
        } catch (Exception e) {
            r.result = -1;
            r.errorMsg = String.valueOf(e);
        }
        return r;
    }
}

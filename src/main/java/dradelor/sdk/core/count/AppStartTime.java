/*
 * Process-wide uptime mark in milliseconds from which TimeTickReceiver measures elapsed time; it
 * is zero until assigned.
 */
package dradelor.sdk.core.count;

public class AppStartTime {

    public static long startUptime = 0L;
}

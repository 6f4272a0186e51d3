// Stand-in for the analytics SDK's crash bean (vendor code no registry serves): the fields that
// crash.report.CrashReporter fills and reads.
package com.data.extanalysis.bean;

public class CrashModel {
    private Throwable ex;
    private long time;
    private String exceptionMsg;
    private int lineNumber;
    private String className;
    private String fileName;
    private String methodName;
    private String exceptionType;
    private String fullException;

    public Throwable getEx() { return ex; }
    public void setEx(Throwable ex) { this.ex = ex; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public String getExceptionMsg() { return exceptionMsg; }
    public void setExceptionMsg(String exceptionMsg) { this.exceptionMsg = exceptionMsg; }
    public int getLineNumber() { return lineNumber; }
    public void setLineNumber(int lineNumber) { this.lineNumber = lineNumber; }
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getMethodName() { return methodName; }
    public void setMethodName(String methodName) { this.methodName = methodName; }
    public String getExceptionType() { return exceptionType; }
    public void setExceptionType(String exceptionType) { this.exceptionType = exceptionType; }
    public String getFullException() { return fullException; }
    public void setFullException(String fullException) { this.fullException = fullException; }
}

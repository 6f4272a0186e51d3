package com.kk.taurus.playerbase.entity;

/**
 * A player engine: its plan id, the class that implements it and the render type it draws on
 * (0 surface, 2 image).
 */
public class DecoderPlan {

    private final int idNumber;
    private final String classPath;
    private final String desc;
    private final int renderType;
    private final boolean videoOutput;

    public DecoderPlan(int idNumber, String classPath, String desc, int renderType, boolean videoOutput) {
        this.idNumber = idNumber;
        this.classPath = classPath;
        this.desc = desc;
        this.renderType = renderType;
        this.videoOutput = videoOutput;
    }

    public int getIdNumber() {
        return idNumber;
    }

    public String getClassPath() {
        return classPath;
    }

    public int getRenderType() {
        return renderType;
    }

    /**
     * Whether the engine renders video frames (rather than images).
     */
    public boolean hasVideoOutput() {
        return videoOutput;
    }

    @Override
    public String toString() {
        return "DecoderPlan{" + idNumber + ", " + desc + ", " + classPath + '}';
    }
}

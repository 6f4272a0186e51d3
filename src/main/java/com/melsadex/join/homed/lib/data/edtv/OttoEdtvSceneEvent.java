package com.melsadex.join.homed.lib.data.edtv;

/**
 * An interaction scene starts (action 1) or ends (-1) on a target, posted on the Otto bus.
 */
public class OttoEdtvSceneEvent {
	public int scene;
	public int action;
	public String targetId;
	public String targetName;
	public long startTime;
	public long endTime;
	public String interactionId;
	public String relationId;
	public long priority;

	public OttoEdtvSceneEvent(int scene, int action) {
		this.scene = scene;
		this.action = action;
	}

	public OttoEdtvSceneEvent(int scene, int action, String targetId) {
		this(scene, action);
		this.targetId = targetId;
	}

	public OttoEdtvSceneEvent(int scene, int action, String targetId, String targetName) {
		this(scene, action, targetId);
		this.targetName = targetName;
	}
}

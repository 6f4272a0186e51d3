package com.melsadex.info;

/**
 * Collects the fields of a "0124" message. Each new instance replaces the static builder, so calls
 * made after a later construction go to that newer builder.
 */
public class InfoRecommendationOcn {

	static final String TAG = "[iPanelICLibrary]" + InfoRecommendationOcn.class.getSimpleName();
	
	static TrackMessage.Builder mBuilder;
	
	public InfoRecommendationOcn() {
		mBuilder = TrackMessage.build("0124");
	}
	
	public void commit() {
		mBuilder.send();
	}
		
	/**
	 * Action 动作
	 * @param action
	 */
	public void reportAction(int action) {
		// The action is an int here, while several other messages send it as a string.
		mBuilder.add("A", action);
	}

	/**
	 * Method 方式
	 * 
	 * @param method
	 */
	public void reportMethod(String method) {
		mBuilder.add("M", method);
	}

	/**
	 * PortalId 推荐模板
	 * 
	 * @param portalId
	 */
	public void reportPortalId(String portalId) {
		mBuilder.add("P", portalId);
	}

	/**
	 * SceneName 推荐位置
	 * 
	 * @param sceneName
	 */
	public void reportSceneName(String sceneName) {
		// The scene name goes under "S". The plain scene value uses "SC", and the jump target
		// scene uses "RS".
		mBuilder.add("S", sceneName);
	}

	/**
	 * RecommendIdx用于标识推荐条目
	 * 
	 * @param recommendIdx
	 */
	public void reportRecommendIdx(String recommendIdx) {
		mBuilder.add("RI", recommendIdx);
	}

	/**
	 * ProgramId
	 * 
	 * @param programId
	 */
	public void reportProgramId(String programId) {
		mBuilder.add("PI", programId);
	}

	/**
	 * 调用时用于对下层传递一个唯一标识
	 * 
	 * @param appId
	 */
	public void reportAppId(String appId) {
		mBuilder.add("AI", appId);
	}

	/**
	 * Scene 推荐位置
	 * 
	 * @param Scene
	 */
	public void reportScene(String Scene) {
		mBuilder.add("SC", Scene);
	}

	/**
	 * Url 能力引用地址
	 * 
	 * @param Url
	 */
	public void reportUrl(String Url) {
		mBuilder.add("U", Url);
	}

	/**
	 * SceneID 互娱标识
	 * 
	 * @param sceneId
	 */
	public void reportSceneID(String sceneId) {
		mBuilder.add("SD", sceneId);
	}

	/**
	 * CURR_COLUMN当前用户所处的栏目
	 * 
	 * @param curr_column
	 */
	public void reportCurr_column(String curr_column) {
		// The key is sent exactly as "Cl", lowercase l included.
		mBuilder.add("Cl", curr_column);
	}

	/**
	 * CURR_BLOCK 当前用户所在位置标识
	 * 
	 * @param curr_blockId
	 */
	public void reportCurr_blockId(String curr_blockId) {
		mBuilder.add("CB", curr_blockId);
	}

	/**
	 * CURR_PRG当前用户当前看的节目
	 * 
	 * @param curr_PrgId
	 */
	public void reportCurr_PrgId(String curr_PrgId) {
		mBuilder.add("CP", curr_PrgId);
	}

	/**
	 * 看点节目下标标识
	 * 
	 * @param startIdx
	 */
	public void reportStartIdx(String startIdx) {
		mBuilder.add("SX", startIdx);
	}

	/**
	 * 节目集节目标识
	 * 
	 * @param startIdx
	 */
	public void reportProgramIdx(String startIdx) {
		// This sends the program-set index under "PS", whatever the parameter name says. "SX"
		// carries the start index.
		mBuilder.add("PS", startIdx);
	}

	/**
	 * 节目类型
	 * 
	 * @param ResultType
	 */
	public void reportResultType(String ResultType) {
		mBuilder.add("RT", ResultType);
	}

	/**
	 * 栏目结果标识
	 * 
	 * @param result
	 */
	public void reportResult(String result) {
		mBuilder.add("R", result);
	}

	/**
	 * 点击节目
	 * 
	 * @param result
	 */
	public void reportPrgidx(String result) {
		mBuilder.add("PG", result);
	}

	/**
	 * 跳转推荐位 Scene
	 * 
	 * @param id
	 */
	public void reportResultScene(String id) {
		mBuilder.add("RS", id);
	}

	/**
	 * 跳转推荐位 Url
	 * 
	 * @param errCode
	 */
	public void reportResultUrl(String errCode) {
		// The parameter carries the jump target URL, which is sent under "RU".
		mBuilder.add("RU", errCode);
	}

	/**
	 *用于其他字段用户自定义
	 * @param key
	 * @param val
	 */
	public void reportOtherData(String key, String val) {
		mBuilder.add(key, val);
	}
}

/*
 * Builds a scene configuration: a scene name, plus insertion-ordered maps from command keys to
 * phrase patterns and from keys to fuzzy words. Every add method replaces any existing entry under
 * the same key.
 */
package com.melsadex.xiri;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
*	场景配置类
*/
public class XiriScene implements Serializable, Cloneable {
	private static final long serialVersionUID = -9098290460974689345L;

	public String _scene = "com.melsadex.xiri.common";//当前场景
	
	public Map<String, List<String>> _commands = new LinkedHashMap<>();//当前场景命令列表
	public Map<String, List<String>> _fuzzy_words = new LinkedHashMap<>();
	
	public void addPlayCmd(){
		addCmd("key_play","$P(_PLAY)");
	}
	public void addEpisodeCmd(){
		addCmd("key_episode","$P(_EPISODE)");
	}
	public void addPageCmd(){
		addCmd("key_page","$P(_PAGE)");
	}

	/**
	 * Arrays.asList returns a fixed-size list backed by the varargs array, so callers cannot add
	 * phrases to the stored list later.
	 */
	public void addCmd(String key, String ... values){
		_commands.put(key, Arrays.asList(values));
	}

	public void addFuzzyWords(String key, String ... values){
		_fuzzy_words.put(key, Arrays.asList(values));
	}

	public void addFuzzyWords(String key, List<String> values){
		_fuzzy_words.put(key, values);
	}


    /**
     * Copies only the maps: the phrase lists inside are shared, so changing a list in place
     * affects both scenes, but put on either map does not.
     */
    @Override
    public XiriScene clone() {
		XiriScene ns = new XiriScene();
		ns._scene = _scene;
		ns._commands = new LinkedHashMap<>(_commands);
		ns._fuzzy_words = new LinkedHashMap<>(_fuzzy_words);
		return ns;
    }
}

/*
 * Extends Program into a tile entry that holds either a drawable icon with an optional theme image
 * and intent, or a ProgramType whose name and posters it copies.
 */
package com.melsadex.join.homed.stbportal.domain;

import android.graphics.drawable.Drawable;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.patchwall.RespPatchwalList;
import com.melsadex.join.homed.stbportal.ThemeManager;

public class SpecialAction extends Program {
	private static final long serialVersionUID = -327106501770272630L;
	/**
	 * Being transient, these UI fields are skipped by default Java serialization and come back
	 * null after deserialization.
	 */
	public transient Drawable _iconDrawable;
	
	public transient String _intent;
	public transient ThemeManager.ImageItem _iconFile;
	public transient ProgramType _programType;
	public transient RespPatchwalList.BlockItem _blockItem;
	public transient String _posterDir;

	public SpecialAction(String name, long id, Drawable iconDrawable) {
		this(name, id, iconDrawable, null, null);
	}

	public SpecialAction(String name, long id, Drawable iconDrawable, ThemeManager.ImageItem iconFile, String intent) {
		this.name = name;
		this.id = id;
		this._iconDrawable = iconDrawable;
		this._iconFile = iconFile;
		this._intent = intent;
	}

	/**
	 * Sets no icon or intent, so those fields stay null.
	 */
	public SpecialAction(ProgramType programType) {
		name = programType.name;
		poster_list = programType.poster_list;
		_programType = programType;
	}
}

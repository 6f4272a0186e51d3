/*
 * Contract for a view that is set up once with an adapter object whose type the implementer
 * chooses.
 */
package com.melsadex.join.homed.detail2.view;

public interface IComponent<Adapter> {
	void initComponent(Adapter adapter);
}

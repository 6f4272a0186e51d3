package com.melsadex.join.homed.stb.user.jx;

/**
 * Root of the contract views.
 */
public interface IBaseView {
}

/*
 * Empty subclass giving the same hosting behaviour under a separate activity class.
 */
package com.melsadex.join.homed.stb.external;

public class HostStubActivityA extends BaseHostStubActivity {
}

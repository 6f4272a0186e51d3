/*
 * Adds no members to BaseStubActivity; its logs are tagged StubActivityA.
 */
package com.melsadex.join.homed.stb.stub;

public class StubActivityA extends BaseStubActivity {
}

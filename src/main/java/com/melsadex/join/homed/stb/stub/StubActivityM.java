/*
 * Adds no members to BaseStubActivity; its logs are tagged StubActivityM.
 */
package com.melsadex.join.homed.stb.stub;

public class StubActivityM extends BaseStubActivity {
}

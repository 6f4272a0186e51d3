/*
 * Adds no members to BaseStubActivity; its logs are tagged StubActivityL.
 */
package com.melsadex.join.homed.stb.stub;

public class StubActivityL extends BaseStubActivity {
}

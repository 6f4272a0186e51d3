/*
 * Adds no members to BaseStubActivity; its logs are tagged StubActivityX.
 */
package com.melsadex.join.homed.stb.stub;

public class StubActivityX extends BaseStubActivity {
}

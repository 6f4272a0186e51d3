/*
 * Adds no members to BaseStubActivity; its logs are tagged StubActivityN.
 */
package com.melsadex.join.homed.stb.stub;

public class StubActivityN extends BaseStubActivity {
}

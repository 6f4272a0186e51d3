/*
 * Adds no members to BaseStubActivity; its logs are tagged StubActivityV.
 */
package com.melsadex.join.homed.stb.stub;

public class StubActivityV extends BaseStubActivity {
}

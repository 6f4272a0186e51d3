/*
 * Adds no members to BaseStubActivity; its logs are tagged StubActivityW.
 */
package com.melsadex.join.homed.stb.stub;

public class StubActivityW extends BaseStubActivity {
}

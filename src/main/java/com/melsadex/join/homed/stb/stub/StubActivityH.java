/*
 * Adds no members; all its behavior comes from BaseHostStubActivity.
 */
package com.melsadex.join.homed.stb.stub;

import com.melsadex.join.homed.stb.external.BaseHostStubActivity;

public class StubActivityH extends BaseHostStubActivity {
}

/*
 * Request body for the channel-by-program action, keyed by region, program type and program id.
 */
package com.melsadex.cloud.model.addressbook;

public class ProgramRoomRequest {
    public String action = "obtain_channel_by_program";
    public String app_id;
    public String access_token;

    public String region_id;
    public String program_type;
    public String program_id;
}

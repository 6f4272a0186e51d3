package com.melsadex.cloud.model;

/**
 * Common base of the JSON bodies posted to the cloud; each request carries its own action and
 * token fields.
 */
public class BaseRequest {
}

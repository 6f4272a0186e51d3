package com.melsadex.cloud.model;

public class BaseRequest {
}

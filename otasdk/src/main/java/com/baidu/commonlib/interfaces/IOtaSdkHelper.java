package com.baidu.commonlib.interfaces;

/**
 * The SDK's handle that a host receives in initService once the SDK has started.
 */
public interface IOtaSdkHelper {
}

// Stand-in for the WeChat SDK's request base type: no WeChat app is installed here.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}

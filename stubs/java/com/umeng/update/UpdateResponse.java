// Stand-in for the Umeng update SDK's update description: no update service is rebuilt, so none is ever made.
package com.umeng.update;

public class UpdateResponse {
}

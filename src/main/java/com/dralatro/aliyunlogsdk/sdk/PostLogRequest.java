/*
 * Names the project and log store a log post goes to, with a body content type that defaults to
 * JSON, on top of the SLS SDK Request.
 */
package com.dralatro.aliyunlogsdk.sdk;

import com.aliyun.sls.android.sdk.core.Request;

public class PostLogRequest extends Request {

    public String mLogStoreName;
    public String mProject;

    /**
     * 消息 body 类型
     */
    public String logContentType = "application/json";

    /**
     * @param project      项目名称
     * @param logStoreName 表名称
     */
    public PostLogRequest(String project, String logStoreName) {
        super();
        mProject = project;
        this.mLogStoreName = logStoreName;
    }
}

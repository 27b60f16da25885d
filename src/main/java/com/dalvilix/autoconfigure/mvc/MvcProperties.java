/*
 * Holds the settings bound from the dalvilix.mvc configuration prefix, each field starting at a
 * default that stays in force when its key is not set. Spring fills the fields through the
 * setters; TimestampUnifiedDateConverter reads the zone offset, and the other flags are exposed
 * through getters for use elsewhere.
 */
package com.dalvilix.autoconfigure.mvc;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("dalvilix.mvc")
public class MvcProperties {

    /**
     * LocalDate与LocalDateTime与前端进行交互时，与前端约定使用的时区偏移量。
     */
    private String convertDateZoneOffset = "+8";


    /**
     * 是否在没有抛出异常时不向前端进行200的自动包装
     */
    private boolean noPackagingWhenSuccess = false;

    /**
     * 当通过post提交请求创建资源后是否给前端返回201 http状态码。
     * 请注意你可能要配合noPackagingWhenSuccess属性设置为true来一起使用此属性
     */
    private boolean return201WhenPost = true;

    /**
     * 当在post请求的rest映射url后面添加该后缀，将视为post方法搜索资源。
     * 比如默认"_search"后缀，则先条件实体类将通过/xxx/xxx_search请求进行提交
     */
    private String postSearchUriSuffix = "_search";

    /**
     * 是否只支持Rest映射方式，默认为true
     */
    private boolean onlyRest = true;


    /**
     * Returned as set, with no check; a null or empty suffix reaches callers unchanged.
     */
    public String getPostSearchUriSuffix() {
        return postSearchUriSuffix;
    }

    public void setPostSearchUriSuffix(String postSearchUriSuffix) {
        this.postSearchUriSuffix = postSearchUriSuffix;
    }

    public boolean isReturn201WhenPost() {
        return return201WhenPost;
    }

    public void setReturn201WhenPost(boolean return201WhenPost) {
        this.return201WhenPost = return201WhenPost;
    }

    public boolean isNoPackagingWhenSuccess() {
        return noPackagingWhenSuccess;
    }

    public void setNoPackagingWhenSuccess(boolean noPackagingWhenSuccess) {
        this.noPackagingWhenSuccess = noPackagingWhenSuccess;
    }

    /**
     * TimestampUnifiedDateConverter passes this text to ZoneOffset.of, so the default "+8" becomes
     * +08:00; text that method cannot parse makes the converter's constructor throw.
     */
    public String getConvertDateZoneOffset() {
        return convertDateZoneOffset;
    }

    public void setConvertDateZoneOffset(String convertDateZoneOffset) {
        this.convertDateZoneOffset = convertDateZoneOffset;
    }

    public boolean isOnlyRest() {
        return onlyRest;
    }

    public void setOnlyRest(boolean onlyRest) {
        this.onlyRest = onlyRest;
    }
}

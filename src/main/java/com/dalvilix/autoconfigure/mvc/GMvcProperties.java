/*
 * Binds the `dalvilix.mvc` properties, each with a default, through plain getter/setter pairs. The
 * zone offset string is read once by TimestampUnifiedDateConverter when it is built.
 */
package com.dalvilix.autoconfigure.mvc;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("dalvilix.mvc")
public class GMvcProperties {

	/** 客户端向服务器发起post请求之后，是否返回201状态码，否则返回200 */
	private boolean return201WhenPost = true;

	/** 客户端发起请求之后，{@link com.dalvilix.base.controller.Response#isSuccess()} 设置为true，是否不使用{@link com.dalvilix.base.controller.Response} 进行包装。*/
	private boolean noPackagingWhenSuccess = false;
	
	/** LocalDate, LocalDateTime 等类型与时间戳之间转换时的时区，仅当使用时间戳转换时生效  */
	private String convertDateZoneOffset = "+8";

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
	 * TimestampUnifiedDateConverter passes this value to ZoneOffset.of in its constructor. The
	 * default "+8" becomes +08:00, and a string that ZoneOffset.of rejects makes that constructor
	 * throw.
	 */
	public String getConvertDateZoneOffset() {
		return convertDateZoneOffset;
	}

	public void setConvertDateZoneOffset(String convertDateZoneOffset) {
		this.convertDateZoneOffset = convertDateZoneOffset;
	}
}

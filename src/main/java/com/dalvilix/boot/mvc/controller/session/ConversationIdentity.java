package com.dalvilix.boot.mvc.controller.session;

import java.io.Serializable;

import org.springframework.lang.Nullable;

/**
 * 全局用户凭证会话接口.
 */
public interface ConversationIdentity extends Serializable {

    /**
     * 获得用户id
     *
     * @return 用户id
     */
    Serializable getUserId();

    /**
     * 获得用户身份标识符，用于校验用户是否重复登陆的标识
     *
     * @return 用户身份标识符
     */
    @Nullable
    Serializable getIdentity();
}

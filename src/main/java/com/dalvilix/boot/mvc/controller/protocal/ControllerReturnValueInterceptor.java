package com.dalvilix.boot.mvc.controller.protocal;

import org.springframework.core.Ordered;
import org.springframework.lang.Nullable;

/**
 * 在Controller执行返回结果后拦截返回结果
 */
public interface ControllerReturnValueInterceptor extends Ordered {

    /**
     *
     * 判断当前返回值是否需要处理， 不能处理，请返回false
     * @param returnClass 返回值类
     * @return 能处理则返回true
     */
    boolean supportInterceptor(Class<?> returnClass);

    /**
     * 执行拦截方法
     * @param returnVal 返回值
     * @return 拦截器的返回值，由下一个 {@link ControllerReturnValueInterceptor}处理
     */
    @Nullable
    Object doInterceptor(Object returnVal);

}

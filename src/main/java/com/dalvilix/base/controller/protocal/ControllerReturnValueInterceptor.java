package com.dalvilix.base.controller.protocal;

import org.springframework.core.Ordered;
import org.springframework.lang.Nullable;

/**
 * <p>
 * 全局Controller返回值拦截器。<br>
 * 所有{@link ControllerReturnValueInterceptor}实现，都通过{@link ControllerReturnValueInterceptor#supportInterceptor(Class)} 判断是否处理。<br>
 */
public interface ControllerReturnValueInterceptor extends Ordered {

	/**
	 * 是否支持拦截
	 * 
	 * @param returnType
	 *            返回值类型
	 */
	boolean supportInterceptor(Class<?> returnType);

	/**
	 * 拦截处理途中根据需求可以返回替代的返回值。
	 * 
	 * @param returnValue
	 *            Controller 的实际返回值
	 * @return 处理过的返回值。如果返回null，则不再执行后续拦截器，由{@link com.dalvilix.boot.mvc.controller.protocal.RestResponseHandler}处理null值。
	 */
	@Nullable
	Object doInterceptor(Object returnValue);

}

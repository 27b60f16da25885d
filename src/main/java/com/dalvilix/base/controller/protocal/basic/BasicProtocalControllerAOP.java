/*
 * Wraps the request-mapped methods of @RestController classes, and the @ResponseBody mapped
 * methods of @Controller classes, so their results leave in one response format; the same instance
 * also acts as the JSON body return-value handler. around() runs the method and passes the result
 * through the ControllerReturnValueInterceptor beans. It then writes a FileResponse straight to
 * the servlet response and sends any other result through RestResponseHandler. A void method
 * cannot return the processed result, so it is kept in a per-thread slot that handleReturnValue
 * reads on the same thread. At startup the instance places itself ahead of Spring's own
 * RequestResponseBodyMethodProcessor.
 */
package com.dalvilix.base.controller.protocal.basic;

import com.dalvilix.base.controller.protocal.ControllerReturnValueInterceptor;
import com.dalvilix.boot.mvc.controller.protocal.RestResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor;

@Order(10)
@Aspect
public class BasicProtocalControllerAOP extends RequestResponseBodyMethodProcessor {

	protected final static Logger slfLog = LoggerFactory.getLogger(BasicProtocalControllerAOP.class);

	// 目标方法的注解
	private final static String PROXY_METHOD_ANNOTATION1 = "@(org.springframework.web.bind.annotation.RequestMapping"
			+ " || org.springframework.web.bind.annotation.GetMapping"
			+ " || org.springframework.web.bind.annotation.PostMapping"
			+ " || org.springframework.web.bind.annotation.PutMapping"
			+ " || org.springframework.web.bind.annotation.PatchMapping"
			+ " || org.springframework.web.bind.annotation.DeleteMapping)";
	private final static String PROXY_METHOD_ANNOTATION2 = "@org.springframework.web.bind.annotation.ResponseBody"
			+ " @(org.springframework.web.bind.annotation.RequestMapping"
			+ " || org.springframework.web.bind.annotation.GetMapping"
			+ " || org.springframework.web.bind.annotation.PostMapping"
			+ " || org.springframework.web.bind.annotation.PutMapping"
			+ " || org.springframework.web.bind.annotation.PatchMapping"
			+ " || org.springframework.web.bind.annotation.DeleteMapping)";

	// 目标类的注解
	private final static String PROXY_CLASS_ANNOTATION1 = "@org.springframework.web.bind.annotation.RestController";
	private final static String PROXY_CLASS_ANNOTATION2 = "@org.springframework.stereotype.Controller";

	private final static String RESULT_CONTROLLER_AROUND_ASPECTJ1 = PROXY_METHOD_ANNOTATION1 + " * " + PROXY_CLASS_ANNOTATION1
			+ " *..*.*(..)";

	private final static String RESULT_CONTROLLER_AROUND_ASPECTJ2 = PROXY_METHOD_ANNOTATION2 + " * " + PROXY_CLASS_ANNOTATION2
			+ " *..*.*(..)";

	/**
	 * Either pattern matches, with any return type, any package, class and method name, and any
	 * arguments.
	 */
	private final static String RESULT_CONTROLLER_ASPECTJ = "execution(" + RESULT_CONTROLLER_AROUND_ASPECTJ1 + ") || execution("
			+ RESULT_CONTROLLER_AROUND_ASPECTJ2 + ")";


	/**
	 * Goes into Content-Disposition unchanged when no name is given, because it is already in the
	 * URL-encoded form that URLEncoder produces for other names.
	 */
	private final static String DEFAULT_FILE_NAME = "%E6%9C%AA%E5%91%BD%E5%90%8D%E7%9A%84%E6%96%87%E4%BB%B6";

	@Autowired
	private RestResponseHandler restResponseHandler;

	/**
	 * Every ControllerReturnValueInterceptor bean; resultInterceptor walks them in array order.
	 */
	@Resource
	private ControllerReturnValueInterceptor[] interceptors;

	/**
	 * Injected once into this singleton; Spring supplies a proxy that resolves to the current
	 * thread's request, and it does the same for the response below.
	 */
	@Resource
	private HttpServletRequest request;

	@Resource
	private HttpServletResponse response;

	/** 记录void方法处理后的结果，交由handleReturnValue输出 */
	private final ThreadLocal<Object> voidReturnValue = new ThreadLocal<>();

	@Resource
	private RequestMappingHandlerAdapter requestMappingHandlerAdapter;

	public BasicProtocalControllerAOP(List<HttpMessageConverter<?>> converters) {
		super(converters);
		slfLog.info("====> 已启用 BasicProtocalControllerAOP 前后端统一通信格式拦截AOP");
	}

	@Around(RESULT_CONTROLLER_ASPECTJ)
	public Object around(final ProceedingJoinPoint join) throws Throwable {

		Object result = join.proceed(join.getArgs());

		// 返回值拦截
		result = resultInterceptor(result);

		// 特殊处理，文件响应
		if (result instanceof FileResponse) {
			// 此时不经过 restResponseHandler 的统一处理，被当做普通文件处理。
			handleResultToFile((FileResponse) result);
			// The body is already on the output stream, so null is returned.
			return null;
		}

		// 结果经过restResponseHandler处理
		result = restResponseHandler.handleResult(result, request, response);

		// 如果produces attr 为空，说明当前方法没有指定produces。
		// 由这里使用默认值
		Object produces = request.getAttribute(HandlerMapping.PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE);
		// JSON UTF-8 is forced only when the mapping declared no produces types, so that the JSON
		// converter is chosen for the wrapped result; an explicit produces value is left alone.
		if (produces == null || (produces instanceof Set && ((Set<?>) produces).isEmpty())) {
			Set<MediaType> set = new HashSet<>();
			set.add(MediaType.APPLICATION_JSON_UTF8);
			request.setAttribute(HandlerMapping.PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE, set);
		}

		// 完成处理后，如果是void类型的返回值，保存处理结果
		Signature sign = join.getSignature();
		boolean isVoidReturnValue = saveIfVoid(sign, result);
		
		// 如果该方法是void，则结果已保存，由handleReturnValue输出
		// 如果非void，则交由原方法处理。
		return isVoidReturnValue ? null : result;

	}

	/**
	 * 返回值拦截
	 */
	private Object resultInterceptor(Object result) {

		// A null result skips every interceptor and reaches RestResponseHandler as null.
		if (result == null) {
			return result;
		}

		// 返回值拦截
		for (ControllerReturnValueInterceptor inter : interceptors) {
			// Support is checked against the runtime class of the current result, so an
			// interceptor that replaces the value changes which later interceptors apply.
			if (inter.supportInterceptor(result.getClass())) {
				result = inter.doInterceptor(result);
				if (result == null) {
					return null;
				}
			}
		}

		return result;
	}

	/**
	 * 直接处理文件数据
	 */
	private void handleResultToFile(FileResponse file) {

		// mime type
		String type = file.getMimeType();
		if (type == null) {
			if (slfLog.isWarnEnabled()) {
				slfLog.warn("未设置文件类型：{}", file.getFileName());
			}
			// With no type, a displayed file is sent as application/octet-stream and a download as
			// multipart/form-data.
			type = file.isShowInBrowser() ? "application/octet-stream" : "multipart/form-data";
		}

		String encodingFileName = null;
		if (file.getFileName() == null) {
			if (slfLog.isWarnEnabled()) {
				slfLog.warn("文件未指定名称。即便是在浏览器显示文件，如图片或pdf，也应该设置名称，如果浏览器不支持显示，那么会变成下载文件。");
			}
			encodingFileName = DEFAULT_FILE_NAME;
		} else {
			try {
				// Encoding keeps non-ASCII characters out of the raw header; URLEncoder also turns
				// spaces into '+', so "my file.txt" becomes "my+file.txt".
				encodingFileName = URLEncoder.encode(file.getFileName(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// 不会发生
			}
		}

		InputStream input = file.getDataInputStream();

		// 设置header信息
		response.setContentType(type);
		// Headers are set before any bytes are copied, because they cannot change once the output
		// is committed.
		response.setHeader("Content-Disposition",
				(file.isShowInBrowser() ? "inline" : "attachment") + ";fileName=" + encodingFileName);

		// content-length是可选的
		if (file.getDataLength() != null) {
			response.setContentLengthLong(file.getDataLength());
		}

		// output
		if (input != null) {
			// try-with-resources closes the caller's stream even when copying fails; a failed copy
			// is only logged, so the client may receive part of the body.
			try (InputStream in = input) {
				IOUtils.copy(in, response.getOutputStream());
			} catch (IOException e) {
				if (slfLog.isErrorEnabled()) {
					slfLog.error("{}文件失败：" + file.getFileName(), file.isShowInBrowser() ? "显示" : "下载", e);
				}
			}
		}

	}

	/**
	 * Returns true only for a MethodSignature whose return type is void; handleReturnValue then
	 * reads the stored body and clears it.
	 */
	private boolean saveIfVoid(Signature sign, Object body) {

		if (sign instanceof MethodSignature) {
			MethodSignature ms = (MethodSignature) sign;

			if (ms.getReturnType() == void.class) {
				voidReturnValue.set(body);
				return true;
			}
		}
		return false;
	}

	@Override
	public void handleReturnValue(Object returnValue, MethodParameter returnType, ModelAndViewContainer mavContainer,
								  NativeWebRequest webRequest) throws IOException, HttpMediaTypeNotAcceptableException,
			HttpMessageNotWritableException {

		Object obj = returnValue;

		// 如果原始方法返回值为void，取出around中保存的处理结果。
		if (returnType.getMethod().getReturnType() == void.class) {
			// A void controller method arrives here with no value, so the body that around() saved
			// on this thread is used instead; remove() clears the slot so the value cannot carry
			// over to a later request on a pooled thread.
			obj = voidReturnValue.get();
			voidReturnValue.remove();
		}

		super.handleReturnValue(obj, returnType, mavContainer, webRequest);
	}

	/**
	 * 修改 ReturnValueHandle 的顺序。将 BasicProtocalControllerAOP 放到原生 RequestResponseBodyMethodProcessor 之前，处理返回值前更改返回值格式。
	 */
	@PostConstruct
	private void changeReturnValueHandleOrder() {
		// Rebuilds the adapter's handler list, inserting this instance just before each handler
		// whose exact class is RequestResponseBodyMethodProcessor; subclasses do not match and
		// null entries are dropped. Handlers are tried in order, so this instance handles
		// @ResponseBody values first. If no such handler exists, this instance is never added.
		List<HandlerMethodReturnValueHandler> handle = requestMappingHandlerAdapter.getReturnValueHandlers();
		List<HandlerMethodReturnValueHandler> list = new ArrayList<>(handle.size() + 1);
		for (HandlerMethodReturnValueHandler vo : handle) {
			if (vo == null) {
				continue;
			}
			// 如果有原生的ResponseBody处理。提到他的前面。
			if (vo.getClass() == RequestResponseBodyMethodProcessor.class) {
				list.add(this);
			}
			list.add(vo);
		}
		requestMappingHandlerAdapter.setReturnValueHandlers(Collections.unmodifiableList(list));
	}

}

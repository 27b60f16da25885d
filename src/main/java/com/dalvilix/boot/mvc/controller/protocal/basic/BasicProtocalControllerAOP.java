/*
 * Wraps the return values of REST handler methods in a common response format. An around advice
 * runs the handler, passes its result through the ControllerReturnValueInterceptor chain, and then
 * either streams a FileResponse straight into the servlet response or hands the result to
 * RestResponseHandler for wrapping. A handler declared void cannot return the wrapped body through
 * the proxy, so the body is parked in a thread-local. Spring MVC later picks it up through
 * handleReturnValue on this same object, which the PostConstruct method places in the adapter's
 * return value handlers. The advice and handleReturnValue must therefore run on the same request
 * thread, with the advice first.
 */
package com.dalvilix.boot.mvc.controller.protocal.basic;

import com.dalvilix.boot.mvc.controller.protocal.ControllerReturnValueInterceptor;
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

/**
 * <p>
 *    通信协议基础拦截器。该拦截器能够拦截所有方法的返回值并为其包装为既定的数据类型，主要特性如下：
 *        <ul>
 *           <li>对于@Controller注解，因为返回值均为View视图名，被框架拦截后不会作为消息体输出，因此无需数据包装</li>
 *           <li>对于@RestController注解，返回值均会作为消息体响应，需要对数据进行重新包装</li>
 *           <li>@ResponseBody注解下的内容，会最终输出到消息体，因此需要对数据进行重新包装</li>
 *           <li>定义为文件类型的响应消息 {@link FileResponse}，将以文件流的形式响应。格式如下：
 *           	 <ol>定义mimeType时，
 *           			  <il>contentType为mimeType定义值</il>
 *           			  <il>响应Header: Content-disposition:{inline | attachment};fileName={} 不为null时::; contentLength=</il>
 *           	 </ol>
 *           	 <ol>未定义mimeType时，
 *           			  <il>showInBrowser==false时，contentTypeheader：multipart/form-data。showInBrowser==true时，contentTypeheader：application/octet-stream</il>
 *           	         <il>响应Header: Content-disposition:{inline | attachment};fileName={开发者whenFileResponse提供的fileName} 不为null时::; contentLength=</il>
 *           	 </ol>
 *           	 </li>
 *           <li>允许带有自定义的拦截器。详见 {@link ControllerReturnValueInterceptor}</li>
 *        </ul>
 * </p>
 *
 */
@Aspect
@Order(10)
public class BasicProtocalControllerAOP extends RequestResponseBodyMethodProcessor {

	/**
	 * Shared logger; the warn and error calls below check the level first so the log arguments are
	 * built only when needed.
	 */
	protected static final Logger slfLog = LoggerFactory.getLogger(BasicProtocalControllerAOP.class);

	/**
	 * before检测Mapping注解，判断方法是否为接口方法
	 */
	private static final String PROXY_METHOD_ANNOTATION1 =
			"@("
					+ "org.springframework.web.bind.annotation.RequestMapping || "
					+ "org.springframework.web.bind.annotation.GetMapping || "
					+ "org.springframework.web.bind.annotation.PostMapping || "
					+ "org.springframework.web.bind.annotation.PutMapping || "
					+ "org.springframework.web.bind.annotation.PatchMapping || "
					+ "org.springframework.web.bind.annotation.DeleteMapping"
					+ ")";

	/**
	 * before检测ResponseBody注解，判断方法是否为接口方法
	 */
	private static final String PROXY_METHOD_ANNOTATION2 =
			"@org.springframework.web.bind.annotation.ResponseBody "
					+ "@("
					+ "org.springframework.web.bind.annotation.RequestMapping || "
					+ "org.springframework.web.bind.annotation.GetMapping || "
					+ "org.springframework.web.bind.annotation.PostMapping || "
					+ "org.springframework.web.bind.annotation.PutMapping || "
					+ "org.springframework.web.bind.annotation.PatchMapping || "
					+ "org.springframework.web.bind.annotation.DeleteMapping"
					+ ")";

	/**
	 * Class-level annotation; the pointcut pairs it with the mapping-annotation pattern.
	 */
	private static final String PROXY_CLASS_ANNOTATION1 = "@org.springframework.web.bind.annotation.RestController";

	private static final String PROXY_CLASS_ANNOTATION2 = "@org.springframework.stereotype.Controller";

	/**
	 *  匹配 RestController 下带有Mapping的所有方法
	 */
	private static final String RESULT_CONTROLLER_AROUND_ASPECTJ1 =
			PROXY_METHOD_ANNOTATION1 + " * " + PROXY_CLASS_ANNOTATION1 + " *..*.*(..)";

	/**
	 *  匹配 Controller 下 带有ResponseBody注解和Mapping注解的方法
	 */
	private static final String RESULT_CONTROLLER_AROUND_ASPECTJ2 =
			PROXY_METHOD_ANNOTATION2 + " * " + PROXY_CLASS_ANNOTATION2 + " *..*.*(..)";

	/**
	 *  声明AspectJ的 在 RestController 带有Mapping的方法 或者 在 Controller 带有ResponseBody的方法上 做AOP拦截
	 */
	private static final String RESULT_CONTROLLER_ASPECTJ =
			"execution(" + RESULT_CONTROLLER_AROUND_ASPECTJ1 + ") || "
					+ "execution(" + RESULT_CONTROLLER_AROUND_ASPECTJ2 + ")";

	/**
	 * Already percent-encoded fallback name for the Content-Disposition header, so it is used as
	 * is and never passed through URLEncoder.
	 */
	private static final String DEFAULT_FILE_NAME = "%E6%9C%AA%E5%91%BD%E5%90%8D%E7%9A%84%E6%96%87%E4%BB%B6";

	@Autowired
	private RestResponseHandler restResponseHandler;

	/**
	 * Applied in array order, each interceptor receiving the previous one's output.
	 */
	@Resource
	private ControllerReturnValueInterceptor[] interceptors;

	@Resource
	private HttpServletRequest request;

	@Resource
	private HttpServletResponse response;

	/**
	 * One instance serves every request thread, so the body of a void handler is kept per thread
	 * between around and handleReturnValue.
	 */
	private final ThreadLocal<Object> voidReturnValue = new ThreadLocal<>();

	@Resource
	private RequestMappingHandlerAdapter requestMappingHandlerAdapter;

	/**
	 * The converters go to the parent processor, which uses them in handleReturnValue to write the
	 * body.
	 */
	public BasicProtocalControllerAOP(List<HttpMessageConverter<?>> converters) {
		super(converters);
		slfLog.info("====> 已启用 BasicProtocalControllerAOP 前后端统一通信格式拦截AOP");
	}

	@Around(RESULT_CONTROLLER_ASPECTJ)
	public Object around(ProceedingJoinPoint join) throws Throwable {
		// Calls the handler with its original arguments; any exception it throws propagates
		// without wrapping.
		Object result = join.proceed(join.getArgs());

		result = resultInterceptor(result);

		// 文件类型处理
		if (result instanceof FileResponse) {
			// The body has already been written to the response, so there is nothing left for the
			// MVC return value handlers to serialise.
			handleResultToFile((FileResponse)result); // 函数内部处理response，
			return null;
		}
		
		result = restResponseHandler.handleResult(result, request, response);

		// 设置produces参数
		Object produces = request.getAttribute(HandlerMapping.PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE);
		// A missing or empty producible set counts as unset and is replaced with JSON UTF-8, which
		// limits the media types the message converters may choose. A non-empty set declared by
		// the mapping is left as it is.
		if (produces == null || (produces instanceof Set && ((Set<?>)produces).isEmpty())) {
			Set<MediaType> set = new HashSet<>();
			set.add(MediaType.APPLICATION_JSON_UTF8);
			request.setAttribute(HandlerMapping.PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE, set);
		}

		Signature sign = join.getSignature();
		// For a void handler the wrapped body is stored and the proxy returns null, matching the
		// declared return type.
		boolean isVoidReturnValue = saveIfVoid(sign, result);

		return isVoidReturnValue ? null : result;
	}

	/**
	 * <p> 返回值拦截器。 </p>
	 *
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object resultInterceptor(Object result) {
		// A null result skips every interceptor and still goes on to RestResponseHandler.
		if (result == null) {
			return result;
		}

		for (ControllerReturnValueInterceptor inter : interceptors) {

			// 检测拦截器是否支持处理该类型对象
			if (inter.supportInterceptor(result.getClass())) {
				// Each interceptor's output replaces the result, so later interceptors are checked
				// against the new object's class.
				result = inter.doInterceptor(result);
				// A null from any interceptor ends the chain; the rest are not consulted.
				if(result == null){
					return null;
				}
			}
		}
		return result;
	}

	/**
	 * http 输出文件
	 */
	private void handleResultToFile(FileResponse file) {
		String type = file.getMimeType();
		if (type == null) {
			if (slfLog.isWarnEnabled()) {
				slfLog.warn("未设置文件类型：{}", file.getFileName());
			}

			// 未定义mimeType
			type = file.isShowInBrowser() ? MediaType.APPLICATION_OCTET_STREAM_VALUE : MediaType.MULTIPART_FORM_DATA_VALUE;
		}

		String encodingFileName = null;// 空格会替换为"+"
		if(file.getFileName() == null) {
			if (slfLog.isWarnEnabled()) {
				slfLog.warn("文件未指定名称。即便是在浏览器显示文件，如图片或pdf，也应该设置名称，如果浏览器不支持显示，那么会变成下载文件。");
			}

			// 被编码后的 "未命名文件"
			encodingFileName = DEFAULT_FILE_NAME;
		}
		else {
			try {
				encodingFileName = URLEncoder.encode(file.getFileName(), "UTF-8");
			} catch (UnsupportedEncodingException ignore) { }
		}

		InputStream input = file.getDataInputStream();

		// 设置响应Header
		response.setContentType(type);
		// Example: showInBrowser false and the name "a b.txt" give "attachment;fileName=a+b.txt".
		response.setHeader("Content-Disposition",  // 空格会替换为"+"
				(file.isShowInBrowser() ? "inline" : "attachment")
						+ ";fileName=" + encodingFileName);

		// Content-Length is sent only when the FileResponse knows its size.
		if(file.getDataLength() != null) {
			response.setContentLengthLong(file.getDataLength());
		}

		if (input != null) {

			// Try-with-resources closes the supplied stream once copying ends. An IOException is
			// only logged, so the caller still returns null.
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
	 * Returns true only for a MethodSignature whose return type is void. In that case the body is
	 * stored even when it is null.
	 */
	private boolean saveIfVoid(Signature sign, Object body) {
		if (sign instanceof MethodSignature) {
			MethodSignature ms = (MethodSignature)sign;
			if (ms.getReturnType() == void.class) {
				voidReturnValue.set(body);
				return true;
			}
		}

		return false;
	}

	@Override
	public void handleReturnValue(Object returnValue, MethodParameter returnType, ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest) throws IOException, HttpMediaTypeNotAcceptableException, HttpMessageNotWritableException {

		Object obj = returnValue;

		// For void handlers the stored body replaces the null return value. The thread-local is
		// then cleared so that a pooled thread's next request cannot see a stale body.
		if (returnType.getMethod().getReturnType() == void.class) {
			obj = voidReturnValue.get();
			voidReturnValue.remove();
		}

		// The parent processor negotiates the media type and writes the chosen object with the
		// converters.
		super.handleReturnValue(obj, returnType, mavContainer, webRequest);
	}

	/**
	 * 修改父级集合，将自身插入内部集合内，位于 RequestResponseBodyMethodProcessor 之前
	 */
	@PostConstruct
	private void changeReturnValueHandleOrder() {
		// Runs once after injection and rebuilds the adapter's handler list so that this processor
		// is consulted ahead of the stock body processor.
		List<HandlerMethodReturnValueHandler> handle = requestMappingHandlerAdapter.getReturnValueHandlers();

		List<HandlerMethodReturnValueHandler> list = new ArrayList<>(handle.size() + 1);
		for(HandlerMethodReturnValueHandler vo : handle) {
			if(vo == null) {
				continue;
			}

			// The exact class comparison matches only the stock processor, not subclasses such as
			// this one. Example: [A, stock, B] becomes [A, this, stock, B], and null entries are
			// dropped.
			if(vo.getClass() == RequestResponseBodyMethodProcessor.class) {
				list.add(this);
			}

			list.add(vo);
		}

		// The new list is installed read-only and replaces the adapter's previous handler list.
		requestMappingHandlerAdapter.setReturnValueHandlers(Collections.unmodifiableList(list));
	}
}

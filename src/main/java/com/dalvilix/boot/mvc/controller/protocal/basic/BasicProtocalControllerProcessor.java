/*
 * Extends Spring's RequestResponseBodyMethodProcessor so each body-style controller return value
 * first passes through the interceptor chain. The result is then either streamed to the servlet
 * response as a FileResponse, or wrapped by RestResponseHandler and written through the normal
 * converters. After construction it inserts itself into the RequestMappingHandlerAdapter's handler
 * list just ahead of the stock RequestResponseBodyMethodProcessor, so it is consulted first for
 * the same return values. When the mapping declared no producible media type, JSON UTF-8 is forced
 * before writing.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpHeaders;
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
 * 对于返回结果的处理类
 */
public class BasicProtocalControllerProcessor extends RequestResponseBodyMethodProcessor {

    protected static final Logger slfLog = LoggerFactory.getLogger(BasicProtocalControllerProcessor.class);

    /**
     * Already percent-encoded, so it goes into Content-Disposition without passing through
     * URLEncoder.
     */
    private static final String DEFAULT_FILE_NAME = "%E6%9C%AA%E5%91%BD%E5%90%8D%E7%9A%84%E6%96%87%E4%BB%B6";

    @Autowired
    private RestResponseHandler restResponseHandler;

    /**
     * All interceptor beans, applied in array order by resultInterceptor.
     */
    @Resource
    private ControllerReturnValueInterceptor[] interceptors;

    @Resource
    private HttpServletRequest request;

    @Resource
    private HttpServletResponse response;

    @Resource
    private RequestMappingHandlerAdapter requestMappingHandlerAdapter;

    public BasicProtocalControllerProcessor(List<HttpMessageConverter<?>> converters) {
        super(converters);
        slfLog.info("====> 已启用 BasicProtocalControllerProcessor 前后端统一通信格式处理器！");
    }

    @Override
    public void handleReturnValue(Object returnValue, MethodParameter returnType, ModelAndViewContainer mavContainer, NativeWebRequest webRequest) throws IOException, HttpMediaTypeNotAcceptableException, HttpMessageNotWritableException {
        // Interceptors may replace the value, for example with a FileResponse, so the type check
        // below sees the final result.
        Object result =  resultInterceptor(returnValue);

        if (result instanceof FileResponse) {
            handleResultToFile((FileResponse)result);
            // Marking the request handled stops Spring from resolving a view after the bytes have
            // already been written.
            mavContainer.setRequestHandled(true);
            return;
        }

        // Any non-file result, including null from the chain, is passed to the handler for
        // wrapping.
        result = restResponseHandler.handleResult(result, request, response);

        // 设置若没有则强制设置为Json格式
        Object produces = request.getAttribute(HandlerMapping.PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE);
        // Covers both a missing attribute and an empty set, while a non-empty set from the mapping
        // is left as is so its declared types still apply.
        if (produces == null || produces instanceof Set && ((Set)produces).isEmpty()) {
            Set<MediaType> set = new HashSet<>();
            set.add(MediaType.APPLICATION_JSON_UTF8);
            request.setAttribute(HandlerMapping.PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE, set);
        }

        // The parent picks a converter among the producible types and writes the body.
        super.handleReturnValue(result, returnType, mavContainer, webRequest);

    }

    /**
     * Returns null at once on null input. Each supporting interceptor receives the previous one's
     * output, and the class check is redone per step, so once a value changes type only
     * interceptors supporting the new class run. A null output ends the chain.
     */
    private Object resultInterceptor(Object result) {
        if (result == null) {
            return result;
        }

        for (ControllerReturnValueInterceptor inter : interceptors) {
            if (inter.supportInterceptor(result.getClass())) {
                result = inter.doInterceptor(result);
                if (result == null) {
                    return null;
                }
            }
        }
        return result;
    }

    private void handleResultToFile(FileResponse file) {
        // 配置Header

        // 设置 mime 类型
        String type = file.getMimeType();
        if (type == null) {
            if (slfLog.isWarnEnabled()) {
                slfLog.warn("未设置文件类型：{}", file.getFileName());
            }
            // When showInBrowser is true the fallback is application/octet-stream, otherwise
            // multipart/form-data.
            type = file.isShowInBrowser() ? MediaType.APPLICATION_OCTET_STREAM_VALUE : MediaType.MULTIPART_FORM_DATA_VALUE;
        }

        String encodingFileName = null;
        if (file.getFileName() == null) {
            if (slfLog.isWarnEnabled()) {
                slfLog.warn("文件未指定名称。即便是在浏览器显示文件，如图片或pdf，也应该设置名称，如果浏览器不支持显示，那么会变成下载文件。");
            }
            encodingFileName = DEFAULT_FILE_NAME;
        }
        else {
            try {
                // URLEncoder turns spaces into '+', e.g. "a b.pdf" becomes "a+b.pdf" in the
                // header.
                encodingFileName = URLEncoder.encode(file.getFileName(), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // UTF-8 始终受支持
            }
        }

        InputStream input = file.getDataInputStream();

        response.setContentType(type);
        // inline asks the browser to display the file and attachment to download it, giving e.g.
        // "attachment;fileName=report.pdf".
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                (file.isShowInBrowser() ? "inline" : "attachment") + ";fileName=" + encodingFileName);

        // Set only when known, otherwise no explicit length is given.
        if (file.getDataLength() != null) {
            response.setContentLengthLong(file.getDataLength());
        }

        if (input != null) {
            // try-with-resources closes the source stream even when copying fails, and copy errors
            // are logged rather than rethrown, so the request still counts as handled.
            try (InputStream in = input) {
                IOUtils.copy(in, response.getOutputStream());
            }
            catch (IOException e) {
                if (slfLog.isErrorEnabled()) {
                    slfLog.error(((file.isShowInBrowser()) ? "显示" : "下载") + "文件失败：" + file.getFileName(), e);
                }
            }
        }
    }

    /**
     * Runs once after injection. Copies the adapter's handler list, drops null entries and adds
     * this instance right before each handler whose exact class is
     * RequestResponseBodyMethodProcessor, so subclasses are not matched. If no such handler
     * exists, this processor is not added at all.
     */
    @PostConstruct
    private void changeReturnValueHandleOrder() {
        List<HandlerMethodReturnValueHandler> handle = requestMappingHandlerAdapter.getReturnValueHandlers();
        List<HandlerMethodReturnValueHandler> list = new ArrayList<>(handle.size()+1);
        for (HandlerMethodReturnValueHandler vo : handle) {
            if (vo == null) {
                continue;
            }

            // 将本处理器插入到默认的 RequestResponseBodyMethodProcessor 之前
            if (vo.getClass() == RequestResponseBodyMethodProcessor.class) {
                list.add(this);
            }

            list.add(vo);
        }

        // Wrapping the new list as unmodifiable blocks later in-place edits through the adapter's
        // list.
        requestMappingHandlerAdapter.setReturnValueHandlers(Collections.unmodifiableList(list));
    }

}

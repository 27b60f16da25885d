/*
 * Registers the beans behind the shared request and response protocol, each built from injected
 * parameters rather than calls between bean methods, because proxyBeanMethods is off and such
 * calls would create new instances. AutoConfigureBefore orders it ahead of Jackson's
 * auto-configuration, so its mapper bean exists when Jackson's conditions are evaluated.
 * MvcProperties is bound from configuration and shared by the date converter and the response
 * handler; the Page interceptor is the only piece defined inline.
 */
package com.dalvilix.autoconfigure.mvc;

import com.dalvilix.boot.mvc.controller.convert.CompatibleObjectMapper;
import com.dalvilix.boot.mvc.controller.convert.TimestampUnifiedDateConverter;
import com.dalvilix.boot.mvc.controller.convert.UnifiedDateConverter;
import com.dalvilix.boot.mvc.controller.protocal.ControllerReturnValueInterceptor;
import com.dalvilix.boot.mvc.controller.protocal.RestResponseHandler;
import com.dalvilix.boot.mvc.controller.protocal.basic.BasicProtocalControllerProcessor;
import com.dalvilix.boot.mvc.controller.protocal.basic.BasicRestResponseHandler;
import com.dalvilix.boot.mvc.controller.protocal.basic.DalviLixControllerAdvice;
import com.dalvilix.boot.mvc.entity.dto.PageDataDTO;
import com.github.pagehelper.Page;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 启用前后端统一通信协议：返回值包装、异常处理、Json转换规则
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureBefore(JacksonAutoConfiguration.class)
@EnableConfigurationProperties(MvcProperties.class)
public class MvcAutoConfiguration {

    @Bean
    public CompatibleObjectMapper compatibleObjectMapper() {
        return new CompatibleObjectMapper();
    }

    /**
     * Backs off when any UnifiedDateConverter bean is already defined, letting an application
     * supply its own date conversion.
     */
    @Bean
    @ConditionalOnMissingBean(UnifiedDateConverter.class)
    public TimestampUnifiedDateConverter timestampUnifiedDateConverter(MvcProperties properties) {
        return new TimestampUnifiedDateConverter(properties);
    }

    @Bean
    public BasicProtocalControllerProcessor basicProtocalControllerProcessor(HttpMessageConverters converters) {
        // The processor is handed the converter list Spring Boot has assembled, so converters
        // registered as beans are included.
        return new BasicProtocalControllerProcessor(converters.getConverters());
    }

    @Bean
    public DalviLixControllerAdvice dalviLixControllerAdvice() {
        return new DalviLixControllerAdvice();
    }

    @Bean
    public RestResponseHandler restResponseHandler(MvcProperties properties) {
        return new BasicRestResponseHandler(properties);
    }

    /**
     * 将 pagehelper 的 {@link Page} 转换为 {@link PageDataDTO} 返回
     */
    @Bean
    public ControllerReturnValueInterceptor pageDataReturnValueInterceptor() {
        return new ControllerReturnValueInterceptor() {
            @Override
            public boolean supportInterceptor(Class<?> returnClass) {
                // Matches by the class passed in, so Page and any subclass qualify; the cast in
                // doInterceptor depends on this check.
                return Page.class.isAssignableFrom(returnClass);
            }

            @Override
            public Object doInterceptor(Object returnVal) {
                return new PageDataDTO<>((Page<?>) returnVal);
            }

            @Override
            public int getOrder() {
                return 0;
            }
        };
    }
}

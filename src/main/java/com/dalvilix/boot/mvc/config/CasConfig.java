/*
 * Tunes the registration of the CAS client servlet filters: each override fixes a filter order and
 * then hands the registration to the adapter's own logic, giving the chain validation (1),
 * authentication (2), session user creation (3), request wrapper (4) and assertion thread-local
 * (5). When post tickets are allowed, the validation filter is swapped for a CGLIB subclass whose
 * ticket lookup reads request parameters. The authentication filter also receives the configured
 * ignore pattern, if one is set.
 */
package com.dalvilix.boot.mvc.config;

import com.dalvilix.autoconfigure.mvc.cas.CasExtendConfigurationProperties;
import com.dalvilix.boot.mvc.controller.session.cas.CasSessionUserCreateFilter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import net.unicon.cas.client.configuration.CasClientConfigurerAdapter;

import org.jasig.cas.client.Protocol;
import org.jasig.cas.client.configuration.ConfigurationKeys;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.AssertionHolder;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cglib.proxy.Callback;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;
import org.springframework.cglib.proxy.NoOp;
import org.springframework.context.annotation.Bean;
import org.springframework.util.StringUtils;

/**
 * The class is only used when the three CAS client classes are on the classpath; the properties
 * class registered here is what the casConfiguration field receives.
 */
@EnableConfigurationProperties(CasExtendConfigurationProperties.class)
@ConditionalOnClass({Assertion.class, AbstractCasFilter.class, AssertionHolder.class})
public class CasConfig extends CasClientConfigurerAdapter {

    private static final Logger logger = LoggerFactory.getLogger(CasConfig.class);

    @Autowired
    private CasExtendConfigurationProperties casConfiguration;

    /**
     * 拦截 retrieveTicketFromRequest 方法，改为通过 getParameter 获取ticket，从而支持post提交的ticket参数
     */
    class RetrieveTicketFromRequestCallback implements MethodInterceptor{
        /**
         * Matched by name in the callback filter of createAllowPostTicketFilter, which routes only
         * methods with this name to this interceptor.
         */
        static final String INTERCEPTOR_METHOD_NAME = "retrieveTicketFromRequest";
        private String paramName;

        /**
         * The artifact parameter name lives in the private protocol field of AbstractCasFilter, so
         * it is read by reflection from the filter being wrapped; if the field is missing or
         * access is denied, the error is logged and rethrown, which aborts
         * configureValidationFilter.
         */
        RetrieveTicketFromRequestCallback(AbstractCasFilter f) {
            try {
                Field protocol = AbstractCasFilter.class.getDeclaredField("protocol");
                protocol.setAccessible(true);
                Protocol p = (Protocol) protocol.get(f);
                paramName = p.getArtifactParameterName();
            } catch (Exception e) {
                logger.error("获取 AbstractCasFilter 类的protocol属性失败，请检查CAS版本以及是否存在安全管理器。");
                throw new UnsupportedOperationException(e);
            }
        }

        @Override
        public Object intercept(Object proxyObj, Method method, Object[] args, MethodProxy proxyMethod) throws Throwable {
            // The first argument is taken as the request; getParameter covers query string and
            // form-encoded body parameters alike, so a ticket sent in a POST form is found, and
            // null is returned when it is absent.
            HttpServletRequest request = (HttpServletRequest) args[0];
            return request.getParameter(paramName);
        }
    }

    private AbstractCasFilter createAllowPostTicketFilter(AbstractCasFilter filter) {
        // Index 0 (NoOp) runs every method unchanged and index 1 handles only
        // retrieveTicketFromRequest; create() builds a new instance of the subclass through the
        // no-argument constructor of the filter's runtime class.
        Enhancer en = new Enhancer();
        en.setSuperclass(filter.getClass());
        en.setCallbacks(new Callback[] {NoOp.INSTANCE, new RetrieveTicketFromRequestCallback(filter)});
        en.setCallbackFilter(m -> RetrieveTicketFromRequestCallback.INTERCEPTOR_METHOD_NAME.equals(m.getName()) ? 1 : 0);
        return (AbstractCasFilter) en.create();
    }

    @Override
    public void configureValidationFilter(FilterRegistrationBean validationFilter) {
        validationFilter.setOrder(1);
        // With the flag off, the registered validation filter is left as it is.
        if (casConfiguration.isAllowPostTicket()) {
            Filter filter = validationFilter.getFilter();
            if (filter instanceof AbstractCasFilter) {
                filter = createAllowPostTicketFilter((AbstractCasFilter) filter);
                validationFilter.setFilter(filter);
                if (logger.isInfoEnabled()) {
                    logger.info("cas被修改为支持获取post方式提交的ticket参数！");
                }
            } else {
                if(logger.isWarnEnabled()) {
                    logger.warn("cas被修改为支持获取post方式提交的ticket参数，但是目前使用的cas版本的ValidationFilter不是AbstractCasFilter的子类，目前是：{}",
                            filter == null ?"null" : filter.getClass());
                }
            }
        }
        // Called after any swap, so whatever the adapter configures is applied to the registration
        // now holding the proxy.
        super.configureValidationFilter(validationFilter);
    }

    @Override
    public void configureAuthenticationFilter(FilterRegistrationBean authenticationFilter) {

        authenticationFilter.setOrder(2);

        // An empty or null pattern adds no init parameter from this class.
        if(!StringUtils.isEmpty(casConfiguration.getIgnorePattern())){
            authenticationFilter.addInitParameter(ConfigurationKeys.IGNORE_PATTERN.getName(), casConfiguration.getIgnorePattern());
        }

        super.configureAuthenticationFilter(authenticationFilter);
    }

    @Bean
    public FilterRegistrationBean<CasSessionUserCreateFilter> configureSessionUserFilter(CasSessionUserCreateFilter casSessionUserCreateFilter) {
        FilterRegistrationBean<CasSessionUserCreateFilter> filterBean = new FilterRegistrationBean<>(casSessionUserCreateFilter);
        filterBean.setOrder(3);
        return filterBean;
    }

    @Override
    public void configureHttpServletRequestWrapperFilter(FilterRegistrationBean httpServletRequestWrapperFilter) {
        httpServletRequestWrapperFilter.setOrder(4);
        super.configureHttpServletRequestWrapperFilter(httpServletRequestWrapperFilter);
    }

    @Override
    public void configureAssertionThreadLocalFilter(FilterRegistrationBean assertionThreadLocalFilter) {
        assertionThreadLocalFilter.setOrder(5);
        super.configureAssertionThreadLocalFilter(assertionThreadLocalFilter);
    }
}

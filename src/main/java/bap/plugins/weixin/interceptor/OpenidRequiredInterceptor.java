/*
 * Makes sure that, inside the WeChat browser, handlers marked with @OpenidRequired receive an
 * openid request parameter. A request lacking it is redirected into the /wx/service/openid/code
 * flow. That flow eventually returns to the same URL with openid appended, and the check then
 * passes. The annotation supplies the app id, secret and scope. The secret is put into the session
 * under the same prefix the controller reads in /getopenid.
 */
package bap.plugins.weixin.interceptor;

import bap.plugins.weixin.annotation.OpenidRequired;
import bap.plugins.weixin.config.AppConstants;
import bap.plugins.weixin.util.ToolUtil;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class OpenidRequiredInterceptor extends HandlerInterceptorAdapter {
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

		// Requests from other browsers, and handlers that are not controller methods, pass through
		// unchecked.
		if (!ToolUtil.isWxbrowser(request) || !(handler instanceof HandlerMethod)) {
			return true;
		}

		final HandlerMethod method = (HandlerMethod) handler;
		if (!method.hasMethodAnnotation(OpenidRequired.class)) {
			return true;
		}

		// This is how the second visit, after the openid round trip, is let through.
		if (StringUtils.isNotBlank(request.getParameter(AppConstants.PARAM_NAME_OPENID))) {
			return true;
		}

		OpenidRequired methodAnnotation = method.getMethodAnnotation(OpenidRequired.class);
		String appId = methodAnnotation.appId();
		String secret = methodAnnotation.secret();
		String scope = methodAnnotation.scope();
		// Blocks the request without writing any response when the annotation lacks an app id or
		// secret.
		if(StringUtils.isBlank(appId) || StringUtils.isBlank(secret)) {
			return false;
		}

		String returnUrl =request.getRequestURL().toString();
		String query = request.getQueryString();
		if(StringUtils.isNotBlank(query)) {
			returnUrl += ("?" + query);
		}

		String baseUrl = "http://" + request.getServerName() + ":" + request.getServerPort();

		// Stored here because the redirect below sends no appsecret parameter, so /code will not
		// overwrite it.
		request.getSession().setAttribute(AppConstants.SESSION_APPSECRET_PREFIX + appId, secret);
		// returnUrl is encoded so that its whole query arrives as the single ru value.
		response.sendRedirect(baseUrl+"/wx/service/openid/code?scope="+scope+"&appid="+appId+"&ru=" + URLEncoder.encode(returnUrl, "UTF-8"));

		return false;
	}
}

/*
 * Contract for reply objects that render themselves as a response string.
 */
package bap.plugins.weixin.service.message;

/**
 * 微信返回
 */
public interface WeixinResponse {
	String toResponseResult();
}

/*
 * Caches the corporate group ticket per appid/secret pair in a Guava LoadingCache.
 * afterPropertiesSet, run by Spring through @PostConstruct, creates the cache and must come before
 * getGroupTicket. The cache's loader decodes the key back into appid and secret, fetches a corp
 * access token from WeixinAccessTokenCache, and asks CorpJSSDKService for the ticket.
 */
package bap.plugins.weixin.service.corp;

import bap.plugins.weixin.config.AppConstants;
import bap.plugins.weixin.service.WeixinAccessTokenCache;
import bap.plugins.weixin.util.ExecutorUtil;

import com.google.common.base.Splitter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 企业群 ticket 缓存
 * 
 *
 */
@Service
public class CorpGroupTicketCache {

	/**
	 * Key template: appid wx1 and secret s1 yield corp:groupticket:wx1:s1. getAppid and getSecret
	 * split this at ':' and read indices 2 and 3, so neither value may contain ':'.
	 */
	private String key = "corp:groupticket:%s:%s";

	private static final Logger LOGGER = LoggerFactory.getLogger(CorpGroupTicketCache.class);
	
	private LoadingCache<String, String> cache;
	
	@Autowired
	private CorpJSSDKService corpJSSDKService;
	
	@Autowired
	private WeixinAccessTokenCache weixinAccessTokenCache;
	
	
	/**
	 * 获取群 ticket
	 * @param appid
	 * @param secret
	 * @return
	 */
	public String getGroupTicket(String appid, String secret) {
		// Returns null when loading throws; a failed remote call instead yields an empty string,
		// which is not cached.
		try{
			String cacheKey = getKey(appid, secret);
			String ticket = cache.get(cacheKey);
			if (ticket.isEmpty()) {
				cache.invalidate(cacheKey);
			}
			return ticket;
		}catch(ExecutionException e){
			LOGGER.error("get group-ticket error ", e);
		}
		return null;
		
	}
	
	@PostConstruct
	public void afterPropertiesSet() throws Exception {
		// Entries expire, and become due for refresh, after the same number of seconds as the
		// access-token constant. maximumSize(1) keeps at most one entry, so a second appid/secret
		// pair evicts the first. Reloads run on the shared reload executor rather than the calling
		// thread.
		cache = CacheBuilder.newBuilder()
				.expireAfterWrite(AppConstants.CACHE_KEY_ACCESS_TOKEN_EXPIRE, TimeUnit.SECONDS)
				.initialCapacity(100).refreshAfterWrite(AppConstants.CACHE_KEY_ACCESS_TOKEN_EXPIRE, TimeUnit.SECONDS)
				.maximumSize(1).build(
						CacheLoader.asyncReloading(new CacheLoader<String, String>() {
							@Override
							public String load(String key) throws Exception {
								return corpJSSDKService.getGroupTicket(weixinAccessTokenCache.getAccessTokenFromCache(getAppid(key), getSecret(key), AppConstants.OfficalAcountType.CorpNumber.getValue()));
							}
						}, ExecutorUtil.commonReloadExecutorService)); // 异步刷新缓存
	}
	
	private String getAppid(String key){
		return Splitter.on(":").splitToList(key).get(2);
	}
	
	private String getSecret(String key){
		return Splitter.on(":").splitToList(key).get(3);
	}
	
	
	private String getKey(String appid, String secret){
		return String.format(key, appid, secret);
	}
	
}

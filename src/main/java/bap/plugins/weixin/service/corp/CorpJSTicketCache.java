/*
 * Caches the corporate jsapi ticket per appid/secret pair, built like the group-ticket cache but
 * loading through CorpJSSDKService.getJsapiTicket. The loader derives appid and secret from the
 * cache key, obtains a corp access token from WeixinAccessTokenCache, and requests the ticket.
 * afterPropertiesSet must have built the cache before getJsapiTicket is called.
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

@Service
public class CorpJSTicketCache {
	/**
	 * Formatted as corp:jsapiticket:<appid>:<secret>. The splitters read indices 2 and 3, so a ':'
	 * inside either value would shift the fields.
	 */
	private String key = "corp:jsapiticket:%s:%s";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CorpJSTicketCache.class);

	private LoadingCache<String, String> cache;

	@Autowired
	private CorpJSSDKService corpJSSDKService;

	@Autowired
	private WeixinAccessTokenCache weixinAccessTokenCache;

	/**
	 * Returns null if loading throws; a failed call returns an empty ticket, which is not cached.
	 */
	public String getJsapiTicket(String appid, String secret) {
		try{
			String cacheKey = getKey(appid, secret);
			// On a miss, get loads synchronously and wraps checked loader exceptions in
			// ExecutionException, which is caught below.
			String ticket = cache.get(cacheKey);
			if (ticket.isEmpty()) {
				cache.invalidate(cacheKey);
			}
			return ticket;
		}catch(ExecutionException e){
			LOGGER.error("get jsapiticket error ", e);
		}
		return null;
		
	}
	
	@PostConstruct
	public void afterPropertiesSet() throws Exception {
		// Holds one entry at most. Expiry and refresh share the access-token duration, and refresh
		// reloads run on the shared executor.
		cache = CacheBuilder.newBuilder()
				.expireAfterWrite(AppConstants.CACHE_KEY_ACCESS_TOKEN_EXPIRE, TimeUnit.SECONDS)
				.initialCapacity(100).refreshAfterWrite(AppConstants.CACHE_KEY_ACCESS_TOKEN_EXPIRE, TimeUnit.SECONDS)
				.maximumSize(1).build(
						CacheLoader.asyncReloading(new CacheLoader<String, String>() {
							@Override
							public String load(String key) throws Exception {
								return corpJSSDKService.getJsapiTicket(weixinAccessTokenCache.getAccessTokenFromCache(getAppid(key), getSecret(key), AppConstants.OfficalAcountType.CorpNumber.getValue()));
							}
						}, ExecutorUtil.commonReloadExecutorService)); 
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

/*
 * Caches access tokens per account type, appid and secret, so the remote token calls run only when
 * an entry is missing, expired or due for refresh. The three values are packed into one string
 * key. The loader unpacks them to send corp accounts to the corp service and service and
 * subscription accounts to the fuwu service. afterPropertiesSet creates the cache, so it must run
 * before getAccessTokenFromCache.
 */
package bap.plugins.weixin.service;

import bap.plugins.weixin.config.AppConstants;
import bap.plugins.weixin.service.corp.WeixinCorpService;
import bap.plugins.weixin.service.fuwu.WeixinFuwuService;
import bap.plugins.weixin.util.ExecutorUtil;

import com.google.common.base.Splitter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 企业号、服务号、订阅号access_token缓存
 *
 */
@Service
public class WeixinAccessTokenCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(WeixinAccessTokenCache.class);

    /**
     * Filled in the order type, appid, secret. For example, type 1, appid "wxA" and secret "s9"
     * give "tokencache:1:wxA:s9", so after splitting on ":" the parts sit at indexes 1, 2 and 3.
     * appid and secret must not contain ":" or those indexes shift.
     */
    private String key  = "tokencache:%s:%s:%s";       //缓存key tokencache:type:appid:secret
    private LoadingCache<String, String> cache;

    @Autowired
    private WeixinCorpService weixinCorpService;

    @Autowired
    private WeixinFuwuService weixinFuwuService;


    /**
     * 从缓存获取access_token，如果为空则调用接口获取
     * @param pubId
     * @param secret
     * @param appType
     * @return
     */
    public String getAccessTokenFromCache(String pubId, String secret, int appType) throws ExecutionException {
       String cacheKey = buildKey(pubId, secret, appType);
       // A first load runs on the caller's thread; loader exceptions reach the caller wrapped in
       // ExecutionException.
       String str =  cache.get(cacheKey);
       // A failed call gives "", which is not kept, so the next call asks again.
       if (str.isEmpty()) {
           cache.invalidate(cacheKey);
       }
       return str;
    }

    @PostConstruct
    public void afterPropertiesSet()throws Exception{
        // maximumSize(1) keeps only one entry, so asking for a second appid or type evicts the
        // first and forces a fresh token call.
        cache = CacheBuilder.newBuilder().expireAfterWrite(AppConstants.CACHE_KEY_ACCESS_TOKEN_EXPIRE, TimeUnit.SECONDS)
                .initialCapacity(100).refreshAfterWrite(AppConstants.CACHE_KEY_ACCESS_TOKEN_EXPIRE, TimeUnit.SECONDS).maximumSize(1)
                .build(CacheLoader.asyncReloading(new CacheLoader<String, String>() {
                    @Override
                    public String load(String key) throws Exception {
                        LOGGER.info("get access_token from cache use url");
                        // A non-numeric type part becomes 0 through NumberUtils.toInt.
                        int type = getType(key);
                        if(type == AppConstants.OfficalAcountType.CorpNumber.getValue()){
                            return weixinCorpService.getAccessToken(getAppid(key), getSecret(key));
                        } else if(type == AppConstants.OfficalAcountType.ServiceNumber.getValue() || type == AppConstants.OfficalAcountType.SubscribeNumber.getValue()) {
                            // Service and subscription accounts share the same token call.
                            return weixinFuwuService.getAccessToken(getAppid(key), getSecret(key));
                        }
                        // An unknown type gives an empty string as the token.
                        return "";
                    }
                }, ExecutorUtil.commonReloadExecutorService));
    }

    /**
     * 构建缓存key    tokencache:type:appid:secret
     * @param appid
     * @param secret
     * @param type
     * @return
     */
    private String buildKey(String appid, String secret, int type){
        return String.format(key, type, appid, secret);
    }

    /**
     * 从key中解析出appid
     * @param key
     * @return
     */
    private String getAppid(String key){
        return Splitter.on(":").splitToList(key).get(2);
    }

    /**
     * 从key中解析出secret
     * @param key
     * @return
     */
    private String getSecret(String key){
        return Splitter.on(":").splitToList(key).get(3);
    }

    /**
     * 从key中解析出type
     * @param key
     * @return
     */
    private int getType(String key){
        return NumberUtils.toInt(Splitter.on(":").splitToList(key).get(1));
    }
}

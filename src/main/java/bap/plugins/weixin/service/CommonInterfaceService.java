/*
 * Wraps one pooled HttpClient for calls to remote JSON and XML endpoints and returns the replies
 * as Gson objects or strings. genUrl builds the query string for getJson and getJsonByPost, and
 * entity2String reads each 200 reply body. setHttpClient sets the shared client once after
 * injection, so those two methods must not run before it. httpsByPost uses whatever client the
 * caller passes instead. Failures are logged, not thrown, and every method releases its connection
 * in finally so the pool is not drained.
 */
package bap.plugins.weixin.service;

import bap.plugins.weixin.util.JsonUtil;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;
import com.google.common.net.UrlEscapers;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CommonInterfaceService {

	private static final Logger log  = LoggerFactory.getLogger(CommonInterfaceService.class);
	
	/**
	 * 微信可用的https客户端
	 */
	private CloseableHttpClient httpClient;

	/**
	 * Source of the shared client; only its getObject is called, once, from setHttpClient.
	 */
	@Autowired
	@Qualifier("httpClientFactory")
	private HttpClientFactoryBean httpClientFactoryBean;

	/**
	 * Sends a GET and parses a 200 body as a JSON object. Any other status, or an IOException,
	 * falls through to the fallback object built by JsonUtil.buildJson with code -1. A body that
	 * is not a JSON object makes Gson throw an unchecked exception, which the IOException catch
	 * does not handle.
	 */
	public JsonObject getJson(String url, Map<String, String> params) {
		// Param values are URL-encoded; an empty or null map leaves url unchanged.
		url = genUrl(url, params);
		HttpGet httpGet = new HttpGet(url);
        HttpEntity httpEntity = null;
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);  //发送请求
            if (httpResponse.getStatusLine().getStatusCode() ==  HttpStatus.SC_OK) { //200 OK
                // Kept in the outer variable so finally can consume it; on a non-200 reply it
                // stays null and only releaseConnection runs.
                httpEntity =  httpResponse.getEntity();
                return new Gson().fromJson(entity2String(httpEntity), JsonObject.class);
            }
        }catch (IOException e) {
            log.error("http get error ,url = "+ genUrl(url, params), e);
        } finally {
            if (httpEntity != null) { //释放链接
                try {
                    EntityUtils.consume(httpEntity);
                } catch (IOException e) {
                    log.error("http get error ,url = "+ genUrl(url, params), e);
                }
            }
            httpGet.releaseConnection();
        }
        return new Gson().fromJson(JsonUtil.buildJson(-1, "newwork error"), JsonObject.class);
	}
	
	/**
	 * Posts content as UTF-8 JSON to the url with params appended and parses a 200 body as a JSON
	 * object. Any other status, or an IOException, gives an empty JsonObject rather than the coded
	 * fallback of getJson.
	 */
	public JsonObject getJsonByPost(String url, Map<String, String> params, String content) {
		url = genUrl(url, params);
		HttpPost httpPost = new HttpPost(url);
		HttpResponse httpResponse = null;
		HttpEntity httpEntity = new StringEntity(content, ContentType.create(ContentType.APPLICATION_JSON.getMimeType(), "UTF-8"));
		httpPost.setEntity(httpEntity);
		try {
			httpResponse = httpClient.execute(httpPost);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return new Gson().fromJson(entity2String(httpResponse.getEntity()), JsonObject.class);
			}
		} catch (IOException e) {
			log.error("http post error ,url = "+ url, e);
		}finally {
            if (httpResponse != null) { //释放链接
                try {
                    // Consumes the body of every reply, 200 or not, so the pooled connection can
                    // be reused.
                    EntityUtils.consume(httpResponse.getEntity());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            httpPost.releaseConnection();
        }
		return new JsonObject();
	}
	
	/**
	 * Reads the whole body into one string and always decodes it as UTF-8, whatever charset the
	 * reply declares. The stream is left for the caller's consume and releaseConnection to close.
	 */
	public String entity2String(HttpEntity httpEntity) throws IOException {
		return CharStreams.toString(new BufferedReader(
				new InputStreamReader(httpEntity.getContent(), "UTF-8")));
	}
	
	/**
	 * 通过url和参数生成字符串
	 * @param url
	 * @param params
	 * @return
	 */
	public String genUrl(String url, Map<String, String> params) {
		if(StringUtils.isBlank(url))
			return "";
		if(MapUtils.isEmpty(params))
			return url;
		return url + "?" + Joiner.on("&").withKeyValueSeparator("=").join(Maps.transformValues(params, UrlEscapers.urlFormParameterEscaper().asFunction()));
	}
	
	/**
     * 微信https post方式请求
     * @param url 资源地址
     * @param content 参数XML格式
     * @return 微信处理结果XML格式字符串
     * @throws IOException
     */
    public String httpsByPost(CloseableHttpClient httpClient, String url, String content) throws IOException {
        // Stays null when url or content is blank, when the status is not 200, or after a logged
        // IOException.
        String res = null;
        HttpPost httpPost = null;
        HttpResponse response = null;
        if (StringUtils.isNotBlank(url) && StringUtils.isNotBlank(content)) {
            try {
                httpPost = new HttpPost(url);
                HttpEntity entity =
                        new StringEntity(content, ContentType.create(ContentType.TEXT_XML.getMimeType(), "UTF-8"));
                httpPost.setEntity(entity);
                response = httpClient.execute(httpPost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    res = entity2String(response.getEntity());
                    log.info("https post::" + url + " \t 请求content=" + content + " \t 返回数据==" + res);
                }
            } catch (IOException ce) {
                log.error("https with cert error", ce);
            } finally {
                if (response != null) {
                    // An IOException while consuming here is thrown to the caller, not logged.
                    EntityUtils.consume(response.getEntity());
                }
                httpPost.releaseConnection();
            }
        }
        return res;
    }
    /**
     * 初始化HttpClient
     * @throws Exception
     */
    @PostConstruct
    public void setHttpClient() throws Exception {
       // Each getObject call builds a new pooled client, so this service keeps the one it gets
       // here.
       this.httpClient = httpClientFactoryBean.getObject(); 
    }
}

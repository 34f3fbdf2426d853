/*
 * Sends one cash red packet to one openid and can report the outcome to a callback URL.
 * sendRedPack validates its inputs, converts the yuan amount to fen and signs a parameter map with
 * the API key. It then fills the CDATA template with the same values and posts it over HTTPS.
 * asyncSendRedpack runs that call on a shared executor and turns the response or error into a
 * result map sent to notifyUrl through getJson. The overloads taking MerchantInfo and Redpack
 * unpack those objects and delegate to the string-based methods.
 */
package bap.plugins.weixin.service.pay;

import bap.plugins.weixin.config.AppConstants;
import bap.plugins.weixin.domain.merchant.MerchantInfo;
import bap.plugins.weixin.domain.pay.Redpack;
import bap.plugins.weixin.service.CommonInterfaceService;
import bap.plugins.weixin.util.ExecutorUtil;
import bap.plugins.weixin.util.ToolUtil;
import bap.plugins.weixin.util.XMLUtil;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 红包服务
 */
@Service
public class RedpackService{

	private static final Logger logger = LoggerFactory.getLogger(RedpackService.class);
	@Autowired
	private CommonInterfaceService commonInterfaceService;
	
	/**
	 * Twelve slots are filled in this order: sign, billNo, mchId, appId, mchName, openId, amount
	 * in fen, wishing, clientIp, activeName, remark, nonce. total_num is fixed at 1 here and is
	 * also signed as "1", so the two agree.
	 */
	private static final String RedPackSendTemplate="<xml>"+
			"<sign><![CDATA[%s]]></sign>"+
			"<mch_billno><![CDATA[%s]]></mch_billno>"+
			"<mch_id><![CDATA[%s]]></mch_id>"+
			"<wxappid><![CDATA[%s]]></wxappid>"+
			"<send_name><![CDATA[%s]]></send_name>"+
			"<re_openid><![CDATA[%s]]></re_openid>"+
			"<total_amount><![CDATA[%s]]></total_amount>"+
			"<total_num><![CDATA[1]]></total_num>"+
			"<wishing><![CDATA[%s]]></wishing>"+
			"<client_ip><![CDATA[%s]]></client_ip>"+
			"<act_name><![CDATA[%s]]></act_name>"+
			"<remark><![CDATA[%s]]></remark>"+
			"<nonce_str><![CDATA[%s]]></nonce_str>"+
			"</xml>";

	/**
	 * 发送个人企业红包
	 * @param httpClient 请求客户端
	 * @param apiKey 商户的秘钥
	 * @param billNo 商户订单号唯一
	 * @param appId 公众号AppId
	 * @param mchId 商户号
	 * @param mchName 商户名称
	 * @param openId 用户OpenId
	 * @param amount 金额，最小1元
	 * @param wishing 祝福语
	 * @param clientIp 服务器IP
	 * @param activeName 活动名称
	 * @param remark 备注
	 * @return
	 * @throws IOException 
	 */
	public String sendRedPack(CloseableHttpClient httpClient,String apiKey,String billNo,String appId,String mchId,String mchName,String openId,Double amount,String wishing,String clientIp,String activeName,String remark) throws IOException {
		
		String res=null;
		// Returns null without a request when a required field is blank or amount is below 1.
		if(StringUtils.isNotBlank(billNo)&&StringUtils.isNotBlank(appId)&&StringUtils.isNotBlank(mchId)&&StringUtils.isNotBlank(mchName)&&StringUtils.isNotBlank(openId)&&amount>=1&&StringUtils.isNotBlank(wishing)&&StringUtils.isNotBlank(clientIp)&&StringUtils.isNotBlank(activeName)&&StringUtils.isNotBlank(remark)){
			// Yuan becomes fen through the double's decimal form, so 1.5 becomes 150; intValue
			// drops any fraction of a fen, so 2.999 gives 299.
			BigDecimal bigDecimal=BigDecimal.valueOf(amount);
			Integer money = bigDecimal.multiply(new BigDecimal("100")).intValue();
			// This map is what gets signed, so every value written into the XML must match an
			// entry here.
			Map<String, String> params=new ImmutableMap.Builder<String, String>().put("mch_billno", billNo)
			                                                                     .put("mch_id", mchId)
			                                                                     .put("wxappid", appId)
			                                                                     .put("send_name", mchName)
			                                                                     .put("re_openid", openId)
			                                                                     .put("total_amount", money.toString())
			                                                                     .put("total_num", "1")
			                                                                     .put("wishing", wishing)
			                                                                     .put("client_ip", clientIp)
			                                                                     .put("act_name", activeName)
			                                                                     .put("remark", remark)
			                                                                     .put("nonce_str", ToolUtil.genRondamStr(32)).build();
			// The sign covers all twelve map entries and goes into the first template slot.
			String sign = ToolUtil.genSign(params, apiKey);
			// The nonce is read back from the signed map, so the XML carries the same value that
			// was signed.
			String content = String.format(RedPackSendTemplate, sign,billNo,mchId,appId,mchName,openId,money,wishing,clientIp,activeName,remark,params.get("nonce_str"));
			// Returns the raw response body for the caller to parse.
			res = commonInterfaceService.httpsByPost(httpClient,AppConstants.SEND_RED_PACKET_URL, content);
		}
		return res;
	}
	
	/**
	 * 异步发送红包，结果通知到notifyUrl
	 */
	public void asyncSendRedpack(final CloseableHttpClient httpClient,final String apiKey,final String billNo,final String appId,final String mchId,final String mchName,final String openId,final Double amount,final String wishing,final String clientIp,final String activeName,final String remark,final String notifyUrl ) {
		// sendRedPack runs on the shared executor; this method returns immediately and reports
		// only through notifyUrl.
		ListenableFuture<String> future=ExecutorUtil.taskExecutorService.submit(new Callable<String>() {
			public String call() throws Exception {
			
				return sendRedPack(httpClient,apiKey, billNo, appId, mchId, mchName, openId, amount, wishing, clientIp, activeName, remark);
			}
		});
		
		Futures.addCallback(future, new FutureCallback<String>() {
			// Filled by whichever callback runs; only one of them does, so no key is put twice.
			ImmutableMap.Builder<String, String> builder=new ImmutableMap.Builder<String, String>();
			public void onSuccess(String result) {
				// A null result from failed validation also arrives here rather than in onFailure.
				Document document = XMLUtil.parseXml(result);
				String return_code=XMLUtil.getNodeStr("return_code", document);
				// 返回通信标识成功
				if ("SUCCESS".equalsIgnoreCase(return_code)) {
					String result_code=XMLUtil.getNodeStr("result_code", document);
					// 结果标识成功
					if (result_code.equals("SUCCESS")) {
						// The success notification carries send_listid from the response alongside
						// result_code.
						builder.put("send_listid", XMLUtil.getNodeStr("send_listid", document))
						       .put("result_code", XMLUtil.getNodeStr("result_code", document));
						
					}else{//失败
						builder.put("result_code", XMLUtil.getNodeStr("result_code", document))
						       .put("result_msg", XMLUtil.getNodeStr("err_code_des", document));
					}
				}else{//失败
					// A non-SUCCESS return_code is reported as FAIL with return_msg, or with an
					// empty string when return_msg is null.
					builder.put("result_code", "FAIL")
					       .put("result_msg", StringUtils.defaultString(XMLUtil.getNodeStr("return_msg", document)));
					
				}
				commonInterfaceService.getJson(notifyUrl, builder.build());
			}
			public void onFailure(Throwable t) {
				// Exceptions from sendRedPack, such as IOException from the post, are reported as
				// FAIL; toString is used when the exception has no message.
				builder.put("result_code","FAIL")
				       .put("result_msg",StringUtils.defaultString(t.getMessage(), t.toString()));
				commonInterfaceService.getJson(notifyUrl, builder.build());
			}
		});
		
		
	}
	
	
	/**
	 * Takes apiKey, mchId and mchName from the merchant and amount, wishing, act name and remark
	 * from the Redpack; its other fields, such as totalNum and sceneId, are not sent. clientId
	 * fills the clientIp parameter.
	 */
	public String sendRedPack(CloseableHttpClient httpClient,MerchantInfo mch,Redpack redpack,String billNo,String appId,String openid,String clientId) throws IOException {
	     return this.sendRedPack(httpClient, mch.getApiKey(), billNo, appId, mch.getMchId(), mch.getMchName(), openid, redpack.getTotalAmount(), redpack.getWishing(), clientId, redpack.getActName(), redpack.getRemark());
	}
	
	/**
	 * 发送异步红包
	 * @param httpClient
	 * @param mch
	 * @param redpack
	 * @param billNo
	 * @param appId
	 * @param openId
	 * @param clientIp
	 * @param notifyUrl
	 */
	public void asyncSendRedpack(final CloseableHttpClient httpClient,MerchantInfo mch,Redpack redpack,String billNo,String appId,String openId,String clientIp,String notifyUrl){
		// Unpacks the merchant and Redpack the same way as the synchronous overload, then follows
		// the notifyUrl flow above.
		this.asyncSendRedpack(httpClient, mch.getApiKey(), billNo, appId, mch.getMchId(), mch.getMchName(), openId, redpack.getTotalAmount(), redpack.getWishing(), clientIp, redpack.getActName(), redpack.getRemark(),notifyUrl);
	    
	}
	
	
	}
